// Stands in for UIHandler of MobTools (com.mob.tools.utils): hands a message to a callback on the main looper.
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;

public class UIHandler {

    public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback).sendEmptyMessage(what);
    }

    /** uptimeMillis is on the SystemClock.uptimeMillis() clock; a past time means at once. */
    public static boolean sendEmptyMessageAtTime(int what, long uptimeMillis, Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback).sendEmptyMessageAtTime(what, uptimeMillis);
    }
}
