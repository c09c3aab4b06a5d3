/*
 * Checks that a FlowTagLayout follows its adapter after setup. Items added to the backing list and
 * announced with notifyDataSetChanged become one child view each, and a tap on a child reports
 * that item's adapter position to the OnTagClickListener.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;

import com.cynodor.view.widget.flaglayout.FlowTagLayout;
import com.cynodor.view.widget.flaglayout.OnTagClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowTagLayoutTest {

    @Test
    public void tagsFollowTheAdapterAndATapReportsItsPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowTagLayout layout = new FlowTagLayout(activity, null);
        // Hot keywords arrive after the layout got its adapter, as in SearchActivity.
        List<String> hot = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, hot);
        layout.setAdapter(adapter);
        final List<Integer> taps = new ArrayList<>();
        layout.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(FlowTagLayout parent, View view, int position) {
                taps.add(position);
            }
        });
        hot.addAll(Arrays.asList("手机", "电脑", "相机"));
        // The ArrayAdapter only tells its observers about the three new items through this call;
        // without it the layout has no signal to rebuild its children.
        adapter.notifyDataSetChanged();
        assertEquals(3, layout.getChildCount());

        // The third child stands for the third item, so the tap must report position 2.
        layout.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), taps);
    }
}
