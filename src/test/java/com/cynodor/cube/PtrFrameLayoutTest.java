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
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshes++;
            }
        });
        activity.setContentView(frame);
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
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(frame.isRefreshing());
        assertEquals(0, listView.getTop());
    }

    private static void pullDown(PtrFrameLayout frame) {
        long down = SystemClock.uptimeMillis();
        float x = frame.getWidth() / 2f;
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 70; y <= 450; y += 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x, 450, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
