/*
 * Cycles the switcher's two inflated views vertically: a Runnable posted every 3 s asks the
 * listener to fill the hidden view with the next index, then shows it sliding up while the current
 * view leaves upward. startSwitching and stopSwitching set the switching flag and post or remove
 * that Runnable. Attach and detach resume or drop the Runnable, so nothing posts while the view is
 * off-screen. setSwitcheNextViewListener must come before setContentLayout, or the first view is
 * not filled.
 */
package com.cynodor.view.widget.view_switcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewSwitcher;

/**
 * Shows one line at a time and, while switching, brings the next one up from below every few
 * seconds. The listener fills each next view; its index counts up from 0 with every switch.
 */
public class UpDownViewSwitcher extends ViewSwitcher {

    private static final int SWITCH_INTERVAL = 3000;

    private OnSwitchNextViewListener switchNextViewListener;
    private int index;
    private boolean switching;

    /**
     * Reposts itself after each switch, so a single post keeps the cycle going until
     * removeCallbacks stops it.
     */
    private final Runnable switchNext = new Runnable() {
        @Override
        public void run() {
            showNextView();
            postDelayed(this, SWITCH_INTERVAL);
        }
    };

    public UpDownViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The incoming view starts one of its own heights below and ends in place; the outgoing
        // view moves from its place to one height above.
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    private static Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(500);
        return animation;
    }

    public void setSwitcheNextViewListener(OnSwitchNextViewListener listener) {
        this.switchNextViewListener = listener;
    }

    /**
     * Both views of the switcher are inflated from this layout; the first is filled at once.
     */
    public void setContentLayout(final int layoutId) {
        // Old children are removed first because setFactory adds two fresh views from the factory;
        // the counter then restarts at 0 for the view shown first.
        removeAllViews();
        setFactory(new ViewFactory() {
            @Override
            public View makeView() {
                return LayoutInflater.from(getContext()).inflate(layoutId, UpDownViewSwitcher.this, false);
            }
        });
        index = 0;
        if (switchNextViewListener != null) {
            switchNextViewListener.onSwitchNextView(getCurrentView(), index);
        }
    }

    private void showNextView() {
        // Before setContentLayout there are no two children to swap, so the tick does nothing and
        // the index stays where it is.
        if (getChildCount() < 2) {
            return;
        }
        // The index rises before the listener runs, so the first switch passes 1 for the hidden
        // view.
        index++;
        if (switchNextViewListener != null) {
            switchNextViewListener.onSwitchNextView(getNextView(), index);
        }
        showNext();
    }

    public void startSwitching() {
        switching = true;
        // Removing before posting keeps repeated calls from stacking two cycles.
        removeCallbacks(switchNext);
        postDelayed(switchNext, SWITCH_INTERVAL);
    }

    public void stopSwitching() {
        switching = false;
        removeCallbacks(switchNext);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A switcher started before it was attached, or attached again, picks its cycle up here;
        // detaching only drops the callback and leaves the flag set.
        if (switching) {
            startSwitching();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(switchNext);
    }

    public interface OnSwitchNextViewListener {
        void onSwitchNextView(View nextView, int index);
    }
}
