/*
 * Gives the support library's FragmentTabHost a class in this package, with the constructors used
 * from code and from layout inflation; it adds no behaviour of its own.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The home screen's tab host (android:id/tabhost): each tab shows its fragment in the tab content
 * frame, as the support library's FragmentTabHost does.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
