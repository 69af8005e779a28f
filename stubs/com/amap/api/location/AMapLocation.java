package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for AMap location's AMapLocation (see AMapLocationClient): a device fix with the
 * address and city the device's geocoder gave, or an error (errorCode other than 0).
 */
public class AMapLocation extends Location {

    int errorCode;
    String errorInfo = "";
    String address = "";
    String city = "";

    AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }
}
