/*
 * Reports whether a package appears installed and sends a navigation intent to the map app. The
 * intent is pinned to that one package, so no other app can take it.
 */
package com.cynodor.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a destination to the installed map app (package com.autonavi.minimap) for navigation.
 */
public class MapNavigator {

    /** An installed app has its data folder under /data/data. */
    public static boolean isAppInstalled(String packageName) {
        return new File("/data/data/" + packageName).exists();
    }

    /** Opens the map app's navigation to lat/lon through its "androidamap://navi" link. */
    public static void navigate(Context context, String sourceApplication, String poiName,
                                String lat, String lon, String dev, String style) {
        // A null poiName is sent as an empty value; any other null argument is appended as the
        // text "null".
        Uri uri = Uri.parse("androidamap://navi?sourceApplication=" + sourceApplication
                + "&poiname=" + (poiName == null ? "" : poiName)
                + "&lat=" + lat + "&lon=" + lon + "&dev=" + dev + "&style=" + style);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage("com.autonavi.minimap");
        // With the package fixed, startActivity throws ActivityNotFoundException when that app has
        // no matching activity.
        context.startActivity(intent);
    }
}
