/*
 * Single-method callback that runs an action and takes no arguments.
 */
package com.cynodor.callback;

/**
 * An action without data.
 */
public interface SimpleCallback {
    void onAction();
}
