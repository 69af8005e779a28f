package com.amap.api.location;

/**
 * Stand-in for AMap location's AMapLocationClientOption (see AMapLocationClient): how often fixes
 * are reported and whether they carry an address.
 */
public class AMapLocationClientOption {

    /** High accuracy: every location provider the device has switched on. */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    long interval = 2000;
    boolean needAddress = true;
    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }
}
