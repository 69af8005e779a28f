package com.quariria.customer.util;

import android.util.Log;

/**
 * Debug log of the app. msg may be null (an absent intent extra, say); it is then logged as "null".
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
