/*
 * Layout manager that scales each child by its distance from a midpoint, peaking at about 1.2 and
 * falling back to 1 once that distance reaches b.
 */
package com.cynodor.tools;

import android.content.Context;
import android.view.View;

import rouchuan.customlayoutmanager.CustomLayoutManager;

/**
 * 越靠近中间的item放大越多,最大放大到1.2倍
 */
public class ScrollZoomLayoutManager extends CustomLayoutManager {
    private int itemSpace = 0;

    public ScrollZoomLayoutManager(Context context, int space) {
        super(context);
        itemSpace = space;
    }

    public ScrollZoomLayoutManager(Context context, int space, boolean rotate) {
        super(context, rotate);
        itemSpace = space;
    }

    @Override
    protected float a() {
        // The result is truncated to an int: with b of 100 and a space of 10 this returns 120.
        return (int) (b * 1.1f + itemSpace);
    }

    @Override
    protected void b() {

    }

    @Override
    protected void a(View child, float targetOffset) {
        float scale = calculateScale((int) targetOffset + d);
        child.setScaleX(scale);
        child.setScaleY(scale);
    }

    /**
     * 根据item与中间位置的距离计算缩放比例
     */
    private float calculateScale(int x) {
        int deltaX = Math.abs(x - (c() - b) / 2);
        float diff = 0;
        if (b - deltaX > 0) {
            diff = b - deltaX;
        }
        // With b of 100, distance 0 gives about 1.2, distance 50 gives 1.1, and distance 100 or
        // more gives 1.
        return 0.20000005f / b * diff + 1f;
    }
}
