/*
 * Lets a screen decide for each gesture whether a pull may open the header, and run its own load
 * when a refresh begins; the frame stays loading until the screen calls refreshComplete.
 */
package com.cynodor.cube;

import android.view.View;

/**
 * What a pull-to-refresh frame asks of its screen: whether a pull may start, and what a refresh does.
 */
public abstract class PtrHandler {

    /** True when a downward pull should move the header instead of scrolling the content. */
    public abstract boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /** Called once a pull passed the refresh line, or on autoRefresh. */
    public abstract void onRefreshBegin(PtrFrameLayout frame);

    /** The usual check: the given view is at its top and can't scroll further up. */
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        // canScrollVertically(-1) is false when the view is at its top; frame and header are not
        // used by this check.
        return !content.canScrollVertically(-1);
    }
}
