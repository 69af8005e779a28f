/*
 * Adapts an Rx Subscriber to the BLE library's Response.ErrorListener: the static factory wraps a
 * subscriber, and each BleError reported through onErrorResponse is passed on to that subscriber's
 * onError.
 */
package com.garvatec.ble.toolbox.protocol;

import com.garvatec.ble.BleError;
import com.garvatec.ble.Response;

import rx.Subscriber;

final /* synthetic */ class Rk410ApiServiceImpl$9$$Lambda$1 implements Response.ErrorListener {
    private final Subscriber arg$1;

    private Rk410ApiServiceImpl$9$$Lambda$1(Subscriber observer) {
        this.arg$1 = observer;
    }

    static Response.ErrorListener get$Lambda(Subscriber observer) {
        return new Rk410ApiServiceImpl$9$$Lambda$1(observer);
    }

    @Override
    public void onErrorResponse(BleError bleError) {
        arg$1.onError(bleError);
    }
}
