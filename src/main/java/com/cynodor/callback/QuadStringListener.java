/*
 * Same four draw values as QuadStringCallback, sent to a listening list.
 */
package com.cynodor.callback;

/**
 * Reports the new state of a draw to a list that shows it.
 */
public interface QuadStringListener {
    void onQuadEvent(String activityId, String partNumber, String winStatus, String activityStatus);
}
