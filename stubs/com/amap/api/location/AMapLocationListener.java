package com.amap.api.location;

/**
 * Stand-in for AMap location's AMapLocationListener (see AMapLocationClient): receives each fix or
 * error.
 */
public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
