/*
 * Checks GridAdapterWrapper, which packs the items of a wrapped ArrayAdapter into rows for a
 * ListView. The row count is the item count divided by the column count, rounded up. Each row
 * holds one cell per column with the item's view inside. A click reports both the row and the
 * item's own index.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
public class GridAdapterWrapperTest {

    @Test
    public void itemsGoTwoPerRowAndAClickReportsTheItemsOwnPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<String> items = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e")));
        GridAdapterWrapper<ArrayAdapter<String>> wrapper = new GridAdapterWrapper<>(activity, items);
        wrapper.setColumnCount(2);
        final List<int[]> clicks = new ArrayList<>();
        wrapper.setOnItemClickListener(new GridAdapterWrapper.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos, int realPos) {
                clicks.add(new int[]{pos, realPos});
            }
        });
        ListView list = new ListView(activity);
        // Five items at two per row give ceil(5 / 2) = 3 rows.
        assertEquals(3, wrapper.getCount());

        ViewGroup row = (ViewGroup) wrapper.getView(1, null, list);
        // The second cell of row 1 holds item 1 * 2 + 1 = 3, which is "d"; the item view sits
        // inside that cell's container.
        View item = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        assertEquals("d", ((TextView) item).getText().toString());
        item.performClick();
        assertEquals(1, clicks.get(0)[0]);
        assertEquals(3, clicks.get(0)[1]);

        // The wrapped adapter's changes reach the rows.
        items.add("f");
        assertEquals(3, wrapper.getCount());
        items.add("g");
        assertEquals(4, wrapper.getCount());
    }
}
