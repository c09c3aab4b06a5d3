// Stands in for AMapLocationClient of the AMap location SDK. There is no GPS here: the place comes
// from system properties location.lat, location.lng, location.country (default 中国),
// location.province, location.city and location.district. Without lat and lng the listener gets
// error code 12. Reports arrive on the main looper. The short method names are the app's.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    /** Reported when no place is set. */
    private static final int ERROR_NO_LOCATION = 12;
    private static final long INTERVAL_MS = 2000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLocationChanged(locate());
            }
            if (!option.isOnceLocation()) {
                main.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    /**
     * The context is ignored in this stub, unlike the AMap SDK, which uses it to reach the
     * system's location services.
     */
    public AMapLocationClient(Context context) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Starts locating. */
    public void a() {
        main.removeCallbacks(report);
        main.post(report);
    }

    /** Stops locating and lets go of the listener. */
    public void b() {
        main.removeCallbacks(report);
        listener = null;
    }

    private static AMapLocation locate() {
        String lat = System.getProperty("location.lat");
        String lng = System.getProperty("location.lng");
        if (lat == null || lng == null) {
            return new AMapLocation(ERROR_NO_LOCATION, 0, 0, "", "", "", "");
        }
        return new AMapLocation(0, Double.parseDouble(lat), Double.parseDouble(lng),
                System.getProperty("location.country", "中国"),
                System.getProperty("location.province", ""),
                System.getProperty("location.city", ""),
                System.getProperty("location.district", ""));
    }
}
