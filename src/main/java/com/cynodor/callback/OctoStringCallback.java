/*
 * Passes eight loaded values of a draw in one call, all as strings, in the parameter order shown.
 */
package com.cynodor.callback;

/**
 * Reports the loaded state of a draw and of the user's part in it.
 */
public interface OctoStringCallback {
    void onOctoResult(String activityStatus, String partStatus, String attendNumber, String partNumber,
                      String isWin, String winStatus, String isEnergyFull, String trybeanNumber);
}
