/*
 * Static helpers that read facts about the app and device through a Context. The package manager
 * gives the version name and manifest meta-data, ContextCompat checks runtime permissions, and
 * ConnectivityManager reports network state. The secure settings give the Android id, and a
 * settings intent opens the app's details page. Lookup failures on the app's own package are
 * caught and turned into "".
 */
package com.cynodor.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * App version, manifest meta-data, permissions, network and device facts.
 */
public class VersionUtils {

    /**
     * The manifest's versionName, or "" if it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // versionName itself may be null if the manifest declares none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A <meta-data> value of the application (e.g. "CHANNEL"), or "" when there is none.
     */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data. Values come back as
            // Objects because the platform stores numeric text as numbers, so a value of 12 is
            // returned as "12".
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean hasPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The device's Android id (needs no permission).
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Opens the system page of this app's details, where the user can grant permissions.
     */
    public static void openAppSettings(Context context) {
        // The package: URI picks which app's details page opens.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
