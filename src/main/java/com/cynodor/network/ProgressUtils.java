/*
 * Computes a draw's fill percentage from two server strings, returning 0 for bad numbers or a zero
 * or negative total.
 */
package com.cynodor.network;

/**
 * How full a draw is.
 */
public class ProgressUtils {

    /** part_number as a whole percent of attend_number, e.g. "12" of "100" gives 12; 0 when not computable. */
    public static int computeProgress(String partNumber, String attendNumber) {
        try {
            int attend = Integer.parseInt(attendNumber);
            if (attend <= 0) {
                return 0;
            }
            // Multiplying as long before dividing avoids int overflow; the result truncates, e.g.
            // 1 of 3 gives 33.
            return (int) (Long.parseLong(partNumber) * 100 / attend);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
