// Stands in for AMapLocation of the AMap location SDK: one located place. The short method names
// are the ones the app calls.
package com.amap.api.location;

public class AMapLocation {
    private final int errorCode;
    private final double latitude;
    private final double longitude;
    private final String country;
    private final String province;
    private final String city;
    private final String district;

    AMapLocation(int errorCode, double latitude, double longitude, String country, String province,
                 String city, String district) {
        this.errorCode = errorCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = country;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    /** Error code: 0 when located. */
    public int c() {
        return errorCode;
    }

    /** Country. */
    public String e() {
        return country;
    }

    /** Province. */
    public String h() {
        return province;
    }

    /** City. */
    public String i() {
        return city;
    }

    /** District. */
    public String j() {
        return district;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
