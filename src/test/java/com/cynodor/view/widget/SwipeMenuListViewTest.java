/*
 * Opens a row's swipe menu in a SwipeMenuListView by feeding it a leftward drag. It then taps
 * inside the open menu and checks that the click listener gets the row position and the index of
 * the tapped menu item. The menu creator gives every row two 80 px items, so an open menu covers
 * the rightmost 160 px of the row. The results go into fields that start at -1, so a listener that
 * never fires fails the assertions.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.cynodor.swipemenulistviews.SwipeMenu;
import com.cynodor.swipemenulistviews.SwipeMenuCreator;
import com.cynodor.swipemenulistviews.SwipeMenuItem;
import com.cynodor.swipemenulistviews.SwipeMenuListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeMenuListViewTest {
    private int clickedPosition = -1;
    private int clickedIndex = -1;

    @Test
    public void menuItemClickReportsRowPositionAndItemIndex() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeMenuListView listView = new SwipeMenuListView(activity);
        activity.setContentView(listView);
        // two 80 px items, as the address and search screens build their delete items
        listView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                for (String title : new String[] {"编辑", "删除"}) {
                    SwipeMenuItem item = new SwipeMenuItem(activity);
                    item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                    item.setWidth(80);
                    item.setTitle(title);
                    item.setTitleSize(13);
                    item.setTitleColor(Color.WHITE);
                    menu.addMenuItem(item);
                }
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                clickedPosition = position;
                clickedIndex = index;
            }
        });
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c", "d", "e")));
        // Idling the main looper lets the list lay out its rows, so that getChildAt and the row's
        // bounds are valid.
        shadowOf(getMainLooper()).idle();

        View row = listView.getChildAt(2);
        float y = row.getTop() + row.getHeight() / 2f;
        float right = listView.getWidth();
        // swipe row 2 to the left: its menu opens
        long down = SystemClock.uptimeMillis();
        // The drag starts 10 px inside the right edge and moves 25 px left on each of ten steps,
        // 250 px in all, well past the 160 px menu width. The up event at right - 260 matches the
        // last move.
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            listView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    right - 10 - i * 25, y, 0));
        }
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, right - 260, y, 0));
        shadowOf(getMainLooper()).idle();

        // tap the second item, at the right edge of the open row
        down = SystemClock.uptimeMillis();
        // The two items fill the last 160 px from left to right, so x = right - 40 lies in the
        // second item (right - 80 to right), index 1.
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right - 40, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, right - 40, y, 0));
        shadowOf(getMainLooper()).idle();

        // Row 2 is the third visible child; with five items and no scrolling, that is adapter
        // position 2.
        assertEquals(2, clickedPosition);
        assertEquals(1, clickedIndex);
    }
}
