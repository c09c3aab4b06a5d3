/*
 * Static access by key to the app's default SharedPreferences; each call looks the store up again
 * from the context passed.
 */
package com.cynodor.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * String values kept in the app's default SharedPreferences, the same store that SplashActivity
 * and HomeFragment read directly.
 */
public class LoginPrefs {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background and returns at once, and a getString right
        // after already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
