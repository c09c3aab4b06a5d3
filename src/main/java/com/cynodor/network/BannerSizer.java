/*
 * Each public method reads the screen width in pixels, writes a fixed width and height into the
 * view's existing layout params and sets them back so the view is laid out again.
 */
package com.cynodor.network;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes banner and image blocks from the screen width, so they keep their shape on any screen.
 */
public class BannerSizer {

    private static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static void setSize(View view, int width, int height) {
        // The view must already have layout params, e.g. from being inflated into a parent;
        // otherwise params is null and this throws.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /** Home banner: full width, 2:5 high. */
    public static void sizeBanner(Context context, View banner) {
        int width = screenWidth(context);
        // Example: a 1080 px wide screen gives 1080 x 432.
        setSize(banner, width, width * 2 / 5);
    }

    /** Home category pager: full width, a quarter of it high. */
    public static void sizePagerLayout(Context context, View pager) {
        int width = screenWidth(context);
        // Example: a 1080 px wide screen gives 1080 x 270.
        setSize(pager, width, width / 4);
    }

    /** Home block of four activity images: full width, half of it high. */
    public static void sizeActivityLayout(Context context, View layout) {
        int width = screenWidth(context);
        // Example: a 1080 px wide screen gives 1080 x 540.
        setSize(layout, width, width / 2);
    }

    /** Detail banner: a full-width square. */
    public static void applySquare(Context context, View banner) {
        int width = screenWidth(context);
        setSize(banner, width, width);
    }

    /** A show with a single photo: that photo's grid is half the screen wide, square. */
    public static void applyNineGrid(Context context, View grid) {
        // Example: 1080 px gives a 540 px square; integer division drops an odd pixel, so 1081
        // also gives 540.
        int side = screenWidth(context) / 2;
        setSize(grid, side, side);
    }
}
