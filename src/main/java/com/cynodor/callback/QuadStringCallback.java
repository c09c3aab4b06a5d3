/*
 * Passes four values of a draw, all as strings, in one call.
 */
package com.cynodor.callback;

/**
 * Reports the new state of a draw.
 */
public interface QuadStringCallback {
    void onQuadResult(String activityId, String partNumber, String winStatus, String activityStatus);
}
