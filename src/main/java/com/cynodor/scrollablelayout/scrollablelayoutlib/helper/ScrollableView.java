/*
 * Contract for a page of a ScrollableLayout: it hands over the view whose scroll position is
 * checked.
 */
package com.cynodor.scrollablelayout.scrollablelayoutlib.helper;

import android.view.View;

/**
 * A page whose scrolling view a ScrollableLayout watches: the layout's header comes back only
 * once this view is at its top.
 */
public interface ScrollableView {
    /**
     * The view whose top position decides when the header may return.
     */
    View getScrollableView();
}
