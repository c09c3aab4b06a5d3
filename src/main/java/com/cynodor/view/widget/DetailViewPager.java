/*
 * A plain ViewPager with only the layout-inflation constructor, so it behaves exactly like its
 * superclass.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Outer pager of the draw detail screen; its page holds the VerticalViewPager.
 */
public class DetailViewPager extends ViewPager {

    public DetailViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
