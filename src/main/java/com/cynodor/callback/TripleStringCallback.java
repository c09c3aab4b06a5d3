/*
 * Passes a city's name, id and level together, all as strings.
 */
package com.cynodor.callback;

/**
 * Reports a chosen city.
 */
public interface TripleStringCallback {
    void onResult(String name, String cityId, String cityLevel);
}
