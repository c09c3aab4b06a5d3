/*
 * Single-method callback that a caller fires when something happened.
 */
package com.cynodor.callback;

/**
 * An event without data.
 */
public interface EmptyCallback {
    void onEvent();
}
