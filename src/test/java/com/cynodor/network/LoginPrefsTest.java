package com.cynodor.network;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginPrefsTest {

    @Test
    public void writesTheDefaultStoreThatSplashAndHomeRead() {
        Context context = RuntimeEnvironment.getApplication();

        // NavigateActivity stores "version"; SplashActivity reads it from the default store.
        LoginPrefs.putString(context, "version", "1.2.0");
        assertEquals("1.2.0", PreferenceManager.getDefaultSharedPreferences(context).getString("version", "0"));
        assertEquals("1.2.0", LoginPrefs.getString(context, "version", "0"));

        // The "Login" flag is read once, then removed.
        LoginPrefs.putString(context, "Login", "1");
        LoginPrefs.remove(context, "Login");
        assertEquals("", LoginPrefs.getString(context, "Login", ""));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("Login", "0"));
    }
}
