/*
 * Reuses ViewPager's horizontal paging for vertical swipes. Each touch is mirrored across the
 * diagonal, scaled to the view's sides, before ViewPager sees it, and a page transformer turns the
 * horizontal page offsets into vertical ones. onInterceptTouchEvent records the real touch point,
 * and canScroll uses it to find the child under the finger, because the coordinates ViewPager
 * hands to canScroll are the swapped ones.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that pages up and down: touches reach ViewPager with x and y swapped, and each page
 * is moved from its horizontal slot to a vertical one. A drag goes to a child that can still
 * scroll that way, and to the children too when there is no page that way (so a pull-down at
 * the first page's top stays with the page's own pull-to-refresh).
 */
public class VerticalViewPager extends ViewPager {

    // Position of the touch being intercepted, in this view's own (unswapped) coordinates.
    private float touchX;
    private float touchY;

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Cancels the horizontal slide and slides by the page height instead.
                page.setTranslationX(page.getWidth() * -position);
                // Example for a 1080x1920 page at position 1: translationX -1080 cancels
                // ViewPager's placement one width to the right, and translationY 1920 puts the
                // page one height below.
                page.setTranslationY(page.getHeight() * position);
            }
        });
        // ViewPager would draw its edge glow on the swapped (left and right) axis, so it is turned
        // off.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Changes the event in place. On a 1000x2000 view, (100, 500) becomes (250, 200), and a
        // second call restores (100, 500).
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        touchX = ev.getX();
        touchY = ev.getY();
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swaps back, because the same event object is then dispatched to the children in real
        // coordinates.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * Called by ViewPager with the swapped move, so dy is the vertical move (positive = down).
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
        // For the pager itself, ViewPager's paging axis is checked against the drag. A downward
        // drag (dy > 0) on the first page finds no earlier page, so true is returned, ViewPager
        // does not intercept, and the drag stays with the children.
        if (v == this && !canScrollHorizontally(dy > 0 ? -1 : 1)) {
            return true;
        }
        // The x and y passed in are swapped, so the saved real touch point is used instead.
        return canChildScroll(v, checkV, dy, touchX, touchY);
    }

    /**
     * Walks down the views under the point, topmost child first, converting the point into each
     * child's coordinates. Reports whether any view on that path can still scroll vertically
     * against the drag.
     */
    private boolean canChildScroll(View v, boolean checkV, int dy, float x, float y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // Adds the parent's scroll and subtracts the child's position and translation, so
                // the point is relative to the child's top-left corner.
                float childX = x + v.getScrollX() - child.getLeft() - child.getTranslationX();
                float childY = y + v.getScrollY() - child.getTop() - child.getTranslationY();
                if (child.getVisibility() == VISIBLE && childX >= 0 && childX < child.getWidth()
                        && childY >= 0 && childY < child.getHeight()
                        && canChildScroll(child, true, dy, childX, childY)) {
                    return true;
                }
            }
        }
        // A downward drag (dy > 0) asks whether the view can scroll up, that is, whether content
        // lies above. checkV is false only for the pager itself on the first call, so the pager's
        // own scroll is not counted.
        return checkV && v.canScrollVertically(-dy);
    }
}
