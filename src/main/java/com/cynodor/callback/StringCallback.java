/*
 * Single-method callback that passes one string to whoever listens.
 */
package com.cynodor.callback;

/**
 * Reports one string (the follow state of a draw).
 */
public interface StringCallback {
    void onMessage(String message);
}
