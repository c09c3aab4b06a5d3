/*
 * Converts dp sizes to whole screen pixels using the display's density factor.
 */
package com.cynodor.network;

import android.content.Context;

/**
 * dp to pixel conversion.
 */
public class DensityUtils {

    /** Pixels for dp on this screen, rounded. */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds half up, e.g. 3 dp at density 1.5 gives 4.5 + 0.5,
        // which is 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
