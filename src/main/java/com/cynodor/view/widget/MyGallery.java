/*
 * Drives a Gallery as a banner through one Runnable that is posted, removed and posted again:
 * setImageAdapter starts it, each touch restarts its delay, and detaching from the window removes
 * it. Both auto play and flings move by emulating a D-pad key press, which Gallery answers by
 * moving one item.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Image banner on a Gallery: a fling moves one image, and with more than one image it moves on
 * by itself every few seconds. An adapter with more positions than images (positions wrap by
 * modulo) starts in its middle, on image 0, so it can be swiped both ways.
 */
public class MyGallery extends Gallery {

    private static final int PLAY_INTERVAL = 4000;

    private int imageCount;

    private final Runnable playNext = new Runnable() {
        @Override
        public void run() {
            // The right key moves to the next item; the runnable then posts itself again, so play
            // goes on until it is removed.
            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            postDelayed(this, PLAY_INTERVAL);
        }
    };

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageAdapter(SpinnerAdapter adapter, int count) {
        imageCount = count;
        setAdapter(adapter);
        if (count > 0 && adapter.getCount() > count) {
            int middle = adapter.getCount() / 2;
            // Example: 1000 positions and 3 images give middle 500 and selection 500 - 2 = 498,
            // and 498 % 3 = 0 shows image 0.
            setSelection(middle - middle % count);
        }
        // Removed first, so a second call does not leave two runnables posted.
        removeCallbacks(playNext);
        if (count > 1) {
            postDelayed(playNext, PLAY_INTERVAL);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // One image per fling, whatever its speed.
        onKeyDown(e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch restarts the wait, so the banner does not move under the finger.
        removeCallbacks(playNext);
        if (imageCount > 1) {
            postDelayed(playNext, PLAY_INTERVAL);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(playNext);
    }
}
