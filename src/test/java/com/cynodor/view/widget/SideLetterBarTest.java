/*
 * Checks that SideLetterBar maps a touch's y coordinate to the entry under the finger and reports
 * the entries touched during a gesture to its listener. It also checks that setting history cities
 * adds an extra entry at the top.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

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
public class SideLetterBarTest {

    @Test
    public void touchReportsTheLetterUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SideLetterBar bar = new SideLetterBar(activity, null);
        final List<String> letters = new ArrayList<>();
        bar.setOnLetterChangedListener(new SideLetterBar.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(String letter) {
                letters.add(letter);
            }
        });
        // 27 entries (热门, A-Z) of 20 px each.
        bar.layout(0, 0, 40, 540);

        // At 20 px per entry, y = 50 falls in index 50 / 20 = 2, the third entry; y = 530 falls in
        // index 26, the last of 27.
        touch(bar, MotionEvent.ACTION_DOWN, 50);   // third entry
        touch(bar, MotionEvent.ACTION_MOVE, 530);  // last entry
        touch(bar, MotionEvent.ACTION_UP, 530);
        assertEquals(Arrays.asList("B", "Z"), letters);

        // With history cities "历史" comes first.
        letters.clear();
        // Once a history city is set, y = 5 lands in index 0, which now holds the history entry.
        bar.setmHistoryCities(Arrays.asList("北京"));
        touch(bar, MotionEvent.ACTION_DOWN, 5);
        touch(bar, MotionEvent.ACTION_UP, 5);
        assertEquals(Arrays.asList("历史"), letters);
    }

    /**
     * Each event gets the current time and x = 20, the middle of the 40 px bar. It is recycled
     * after dispatch because MotionEvent.obtain draws events from a pool.
     */
    private static void touch(SideLetterBar bar, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 20, y, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }
}
