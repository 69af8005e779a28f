/*
 * Classifies the active network from ConnectivityManager's active NetworkInfo.
 */
package com.quariria.customer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 0 = no connected network, 1 = Wi-Fi, 2 = another network. Callers only test for 0.
 */
public class NetworkUtil {

    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing service, no active network and a network that is not yet connected all count
        // as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Mobile and any other non-Wi-Fi type fall to 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
