/*
 * Single-method interface that an adapter calls with the clicked view.
 */
package com.cynodor.callback;

import android.view.View;

/**
 * Click on a view of an adapter row, handled by the screen that owns the list.
 */
public interface ClickListener {
    void click(View v);
}
