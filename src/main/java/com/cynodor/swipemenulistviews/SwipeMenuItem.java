/*
 * Plain settings holder whose fields SwipeMenuListView reads directly when it builds each menu
 * button.
 */
package com.cynodor.swipemenulistviews;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a background, an optional icon and title, and a width in pixels.
 */
public class SwipeMenuItem {
    Drawable background;
    /**
     * A drawable resource id, where 0 means the button shows no icon.
     */
    int icon;
    /**
     * Null means the button gets no title view.
     */
    String title;
    int titleColor;
    /**
     * A size of 0 or less keeps the TextView's default text size.
     */
    int titleSize;
    /**
     * Pixel width of the button, which always gets the row's full height.
     */
    int width;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setIcon(int resId) {
        icon = resId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    /** In sp. */
    public void setTitleSize(int size) {
        titleSize = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
