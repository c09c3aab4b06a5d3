/*
 * Forwards info and error messages to Android's Log with the caller's tag.
 */
package com.cynodor.tools;

import android.util.Log;

public class LogUtil {

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

}
