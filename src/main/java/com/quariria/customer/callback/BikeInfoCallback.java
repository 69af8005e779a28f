/*
 * Receives a single BikeInfo from whatever code produces one.
 */
package com.quariria.customer.callback;

import com.quariria.customer.bean.BikeInfo;

public interface BikeInfoCallback {
    void onBikeInfo(BikeInfo bikeInfo);
}
