package com.cynodor.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Hands a destination to the installed map app (package com.autonavi.minimap) for navigation.
 */
public class MapNavigator {

    /** Asks the package manager, which knows the apps that the manifest's queries name. */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the map app's navigation to lat/lon through its "androidamap://navi" link. */
    public static void navigate(Context context, String sourceApplication, String poiName,
                                String lat, String lon, String dev, String style) {
        Uri uri = Uri.parse("androidamap://navi?sourceApplication=" + sourceApplication
                + "&poiname=" + (poiName == null ? "" : poiName)
                + "&lat=" + lat + "&lon=" + lon + "&dev=" + dev + "&style=" + style);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage("com.autonavi.minimap");
        context.startActivity(intent);
    }
}
