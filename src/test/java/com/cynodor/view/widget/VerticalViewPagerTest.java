/*
 * Checks how VerticalViewPager shares vertical drags with its pages. A downward drag on the first
 * page is left to that page, which counts the move events it receives, while an upward drag makes
 * the pager turn to the next page. The adapter hands out two fixed views: a detail page that
 * consumes every touch and records moves, and a plain image page.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerticalViewPagerTest {

    @Test
    public void anUpwardDragTurnsToTheImagePageAndAPullDownOnTheFirstStaysWithThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalViewPager pager = new VerticalViewPager(activity, null);
        final List<Integer> pageMoves = new ArrayList<>();
        // Returning true for every event keeps the gesture on this view, so the pager gets the
        // moves only by intercepting them.
        final View detailPage = new View(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    pageMoves.add(event.getActionMasked());
                }
                return true;
            }
        };
        final View imagePage = new View(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each position maps to one fixed view instance, which is added to the container
                // here and removed in destroyItem.
                View page = position == 0 ? detailPage : imagePage;
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(pager);
        ShadowLooper.idleMainLooper();

        // Pull down on the first page: the page keeps the drag (its pull-to-refresh).
        drag(pager, 100, 400);
        assertEquals(0, pager.getCurrentItem());
        // More than three of the five moves reached the page, showing the pager did not take over
        // the downward drag.
        assertTrue(pageMoves.size() > 3);

        // Drag up: the pager turns to the second page.
        drag(pager, 400, 50);
        // A second of looper time lets the page turn settle before the current item is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Sends a down, then five evenly spaced moves 10 ms apart, then an up at toY, all at x = 50.
     * For a drag from 100 to 400, the moves fall at 160, 220, 280, 340 and 400.
     */
    private static void drag(View view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        send(view, down, down, MotionEvent.ACTION_DOWN, fromY);
        for (int i = 1; i <= 5; i++) {
            send(view, down, down + i * 10, MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 5);
        }
        send(view, down, down + 60, MotionEvent.ACTION_UP, toY);
    }

    private static void send(View view, long down, long time, int action, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
