/*
 * Adds no behaviour to PtrFrameLayout; it only supplies the two constructors that code and the
 * layout inflater use, passing the attribute set through.
 */
package com.cynodor.cube;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh frame most list screens put in their layouts.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    public PtrClassicFrameLayout(Context context) {
        super(context);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
