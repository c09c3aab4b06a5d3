/*
 * Holds the page view the layout checks before a downward drag brings its header back.
 */
package com.cynodor.scrollablelayout.scrollablelayoutlib;

import android.view.View;

import com.cynodor.scrollablelayout.scrollablelayoutlib.helper.ScrollableView;

/**
 * Knows which page's scrolling view the ScrollableLayout currently follows.
 */
public class ScrollableHelper {
    private ScrollableView current;

    public void setCurrentScrollable(ScrollableView scrollable) {
        current = scrollable;
    }

    /** True when the current page's view shows its top (or there is none). */
    boolean isTop() {
        View view = current == null ? null : current.getScrollableView();
        // canScrollVertically(-1) is false at the top, so a missing page or view also counts as
        // being at the top.
        return view == null || !view.canScrollVertically(-1);
    }
}
