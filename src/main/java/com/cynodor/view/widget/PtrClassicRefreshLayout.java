/*
 * Turns off pull-to-refresh for sideways drags on a PtrFrameLayout subclass. Both constructors end
 * in the two-argument one, so the setting holds however the view is created.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cynodor.cube.PtrFrameLayout;

/**
 * The home screen's pull-to-refresh frame. Its content holds a banner pager, so a sideways
 * move never starts a pull.
 */
public class PtrClassicRefreshLayout extends PtrFrameLayout {

    public PtrClassicRefreshLayout(Context context) {
        this(context, null);
    }

    public PtrClassicRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called after super, once the frame exists, so every gesture from the first touch on is
        // covered.
        disableWhenHorizontalMove(true);
    }
}
