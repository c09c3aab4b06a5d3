/*
 * Makes a PtrFrameLayout ignore horizontal drags when pulling, so that they reach the list rows
 * inside it. Both constructors end in the two-argument one, so the setting is always applied.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cynodor.cube.PtrFrameLayout;

/**
 * Pull-to-refresh frame around a swipe-menu list: a sideways move opens the row's menu and never
 * starts a pull.
 */
public class TouchEventPtrFrameLayout extends PtrFrameLayout {

    public TouchEventPtrFrameLayout(Context context) {
        this(context, null);
    }

    public TouchEventPtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableWhenHorizontalMove(true);
    }
}
