// Stands in for AMapLocationClientOption of the AMap location SDK. The short method names are the
// ones the app calls.
package com.amap.api.location;

public class AMapLocationClientOption {
    private boolean onceLocation;

    /**
     * The AMap SDK also has Battery_Saving and Device_Sensors; this stub does not.
     */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    /** Only one source of places exists here, so the mode changes nothing. */
    public void setLocationMode(AMapLocationMode locationMode) {
    }

    /** Once: report one place per start; otherwise report every 2 seconds until stopped. */
    public void a(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    /** Whether mock providers may be used; there are none here, so nothing changes. */
    public void b(boolean mockEnable) {
    }

    boolean isOnceLocation() {
        return onceLocation;
    }
}
