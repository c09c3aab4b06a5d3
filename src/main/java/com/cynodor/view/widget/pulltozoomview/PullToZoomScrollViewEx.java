/*
 * Wraps all content in one vertical LinearLayout, the ScrollView's single child. Its first child
 * is a FrameLayout header with the zoom view at the back and the header view in front, and the
 * scroll content follows. setHeaderSize records the resting height, and pull-zoom works only once
 * that height is above 0. Touch handling grows the header's layout height while the view is
 * scrolled to the top, and an animator brings it back to the resting height on release.
 */
package com.cynodor.view.widget.pulltozoomview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * ScrollView with a header over its content: the zoom view (behind) and the header view (in
 * front). Pulling down at the top makes the header taller, so the zoom view grows; on release
 * it springs back. With parallax on, the header scrolls away at half speed.
 */
public class PullToZoomScrollViewEx extends ScrollView {

    private final LinearLayout rootContainer;
    private final FrameLayout headerContainer;
    private View zoomView;
    private View headerView;
    private View contentView;
    /**
     * Resting header height. It stays 0 until setHeaderSize, which keeps pull-zoom off.
     */
    private int headerHeight;
    private boolean parallax = true;
    /**
     * Y of the last down or move event, used to compute each move's delta.
     */
    private float lastY;
    /**
     * Set once a move has resized the header in this gesture, so the release springs back instead
     * of going to ScrollView.
     */
    private boolean zooming;

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        rootContainer = new LinearLayout(context);
        rootContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer = new FrameLayout(context);
        rootContainer.addView(headerContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(rootContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setParallax(boolean parallax) {
        this.parallax = parallax;
    }

    public void setZoomView(View zoomView) {
        if (this.zoomView != null) {
            headerContainer.removeView(this.zoomView);
        }
        this.zoomView = zoomView;
        // Index 0 keeps the zoom view behind the header view, whichever of the two is set first.
        headerContainer.addView(zoomView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setHeaderView(View headerView) {
        if (this.headerView != null) {
            headerContainer.removeView(this.headerView);
        }
        this.headerView = headerView;
        headerContainer.addView(headerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setScrollContentView(View contentView) {
        if (this.contentView != null) {
            rootContainer.removeView(this.contentView);
        }
        this.contentView = contentView;
        // Placed after the header. Only one at a time, since the previous one is removed.
        rootContainer.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderSize(int width, int height) {
        headerHeight = height;
        // The constructor always gives the header container params, so lp is never null here.
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.width = width;
        lp.height = height;
        headerContainer.setLayoutParams(lp);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (parallax) {
            // Example: scrolled 200 px, the header is shifted 100 px down, so it appears to move
            // up only 100.
            headerContainer.setTranslationY(t / 2f);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Seen here because a child may take the down event.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                int height = headerContainer.getLayoutParams().height;
                // Grows only at the very top. Once taller than rest, it also shrinks on upward
                // moves, never below rest. Example: rest 400, current 400, finger down 60 px: the
                // new height is 400 + 30 = 430.
                if (headerHeight > 0 && getScrollY() == 0 && (dy > 0 || height > headerHeight)) {
                    // Half the finger's move, so the header follows with some resistance.
                    setHeaderHeight(Math.max(headerHeight, height + (int) (dy / 2)));
                    zooming = true;
                    // Consumed, so ScrollView does not also scroll on this move.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (zooming) {
                    zooming = false;
                    // Animates back from whatever height was reached.
                    springBack();
                    return true;
                }
                break;
        }
        // Downs, moves away from the top and gestures that never zoomed get ScrollView's normal
        // scrolling.
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.height = height;
        headerContainer.setLayoutParams(lp);
    }

    private void springBack() {
        // Runs from the current height down to the resting one over 200 ms and sets the layout
        // height on each frame.
        ValueAnimator animator = ValueAnimator.ofInt(headerContainer.getLayoutParams().height, headerHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((int) animation.getAnimatedValue());
            }
        });
        animator.setDuration(200);
        animator.start();
    }
}
