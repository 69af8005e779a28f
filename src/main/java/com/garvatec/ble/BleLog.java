package com.garvatec.ble;

import android.util.Log;

/**
 * Debug log of the BLE traffic. It is on when the tag is loggable at DEBUG
 * (adb shell setprop log.tag.RkBle DEBUG).
 */
public class BleLog {

    private static final String TAG = "RkBle";

    public static boolean isDEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
