/*
 * Lays out a NineGridlayout holding four image views from an AbstractViewAdapter, at a fixed
 * width. It checks that the images form two rows of two and that tapping an image reports its
 * index to the item click listener.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import com.cynodor.adapter.AbstractViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NineGridlayoutTest {

    @Test
    public void fourImagesGoTwoByTwoAndATapReportsTheImage() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NineGridlayout grid = new NineGridlayout(activity, null);
        // The anonymous adapter builds a fresh ImageView for each index and ignores cachedView;
        // context and items are fields of AbstractViewAdapter.
        grid.setAdapter(new AbstractViewAdapter(activity, Arrays.asList("a", "b", "c", "d")) {
            @Override
            public View getView(int index, View cachedView) {
                return new ImageView(context);
            }

            @Override
            public int getCount() {
                return items.size();
            }
        });
        final List<Integer> taps = new ArrayList<>();
        grid.setOnItemClickListerner(new NineGridlayout.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                taps.add(position);
            }
        });
        // An exact width of 306 px with an unspecified height lets the grid pick its own height
        // from its rows; layout then places the children so their edges can be read.
        grid.measure(MeasureSpec.makeMeasureSpec(306, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());

        // The third image starts the second row.
        assertEquals(0, grid.getChildAt(2).getLeft());
        // Children 0 and 1 share a top edge, while child 2 starts at the left edge below child 0,
        // which gives two rows of two.
        assertTrue(grid.getChildAt(2).getTop() >= grid.getChildAt(0).getBottom());
        assertEquals(grid.getChildAt(1).getTop(), grid.getChildAt(0).getTop());

        grid.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), taps);
    }
}
