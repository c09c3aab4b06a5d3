/*
 * Drives the pull-to-refresh frame under Robolectric, with a 40-row ListView as its content, by
 * feeding hand-built touch streams to dispatchTouchEvent and counting onRefreshBegin calls in
 * refreshes. The one test is a sequence in which each refreshes assertion depends on the count
 * left by the steps before it: a pull while scrolled down, a pull at the top, completing it, a
 * slow pull, a pull taken back, then autoRefresh. The main looper is idled after each setup step
 * and each drag so that layout, scrolling and header animations finish before anything is checked.
 */
package com.cynodor.cube;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PtrFrameLayoutTest {
    /**
     * Incremented only by the handler's onRefreshBegin, so it counts refreshes started. JUnit
     * builds a new test instance per test, so it starts at zero.
     */
    private int refreshes;

    @Test
    public void pullRefreshesOnlyWhenTheListCannotScrollUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PtrClassicFrameLayout frame = new PtrClassicFrameLayout(activity);
        final ListView listView = new ListView(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            rows.add("row " + i);
        }
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        frame.addView(listView, new PtrFrameLayout.LayoutParams(-1, -1));

        // set up as the list screens set up theirs
        final CustomPtrHeader header = new CustomPtrHeader(activity);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPtrFrameLayout(frame);
        frame.setKeepHeaderWhenRefresh(true);
        frame.setLoadingMinTime(500);
        frame.setDurationToCloseHeader(500);
        frame.setHeaderView(header);
        frame.addPtrUIHandler(header);
        frame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Asks about listView itself rather than the content argument, so a drag only
                // counts as a pull while the list's first row is at the top.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshes++;
            }
        });
        activity.setContentView(frame);
        // Runs the pending layout so frame.getWidth(), which drag uses for x, and the list's
        // positions are real before any touch.
        shadowOf(getMainLooper()).idle();

        // scrolled down the list, a downward drag scrolls the list back instead
        listView.setSelection(20);
        shadowOf(getMainLooper()).idle();
        pullDown(frame);
        assertEquals(0, refreshes);
        assertFalse(frame.isRefreshing());

        listView.setSelection(0);
        shadowOf(getMainLooper()).idle();
        pullDown(frame);
        assertEquals(1, refreshes);
        assertTrue(frame.isRefreshing());
        // the header stays open while the refresh runs
        assertTrue(listView.getTop() > 0);

        frame.refreshComplete();
        // Two seconds covers the 500 ms minimum loading time and the 500 ms close duration set
        // above, so the header is fully closed before the list top is checked for 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(frame.isRefreshing());
        assertEquals(0, listView.getTop());

        // a slow pull, a pixel an event, refreshes as well
        drag(frame, 1, 50, 450);
        assertEquals(2, refreshes);
        frame.refreshComplete();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // a pull taken back before the finger lifts refreshes nothing, and the next refresh still runs
        drag(frame, 20, 50, 150, 50);
        assertEquals(2, refreshes);
        // Asserted with no idling in between, so the count is expected to rise during the
        // autoRefresh call itself.
        frame.autoRefresh(true);
        assertEquals(3, refreshes);
    }

    private static void pullDown(PtrFrameLayout frame) {
        // 400 px in 20 px steps is 20 move events.
        drag(frame, 20, 50, 450);
    }

    /** A finger put down at the first y, moved step px an event through the others, and lifted. */
    private static void drag(PtrFrameLayout frame, int step, int... ys) {
        // Every event shares this downTime, and eventTime rises by 1 ms per event, so the frame
        // sees one gesture with ordered timestamps.
        long down = SystemClock.uptimeMillis();
        long time = down;
        // The horizontal centre of the frame. It stays fixed, so every move is purely vertical.
        float x = frame.getWidth() / 2f;
        int y = ys[0];
        frame.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i < ys.length; i++) {
            while (y != ys[i]) {
                // Moves toward the target by at most step and never past it, so the last move can
                // be shorter. For example, step 20 from 50 to 150 gives 70, 90, 110, 130, 150. A
                // step of 0 would never reach the target.
                y += ys[i] > y ? Math.min(step, ys[i] - y) : -Math.min(step, y - ys[i]);
                frame.dispatchTouchEvent(MotionEvent.obtain(down, ++time, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(down, ++time, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the release 300 ms to run, for the header's release or the refresh start, before
        // the caller asserts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
