/*
 * Single-method callback that hands over an int index, such as a row.
 */
package com.cynodor.callback;

/**
 * Reports a position.
 */
public interface IntCallback {
    void onIndex(int position);
}
