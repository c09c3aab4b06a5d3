/*
 * Single-method listener that passes one string value to its owner.
 */
package com.cynodor.callback;

/**
 * Reports one string (a title).
 */
public interface StringListener {
    void onValue(String value);
}
