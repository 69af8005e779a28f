/*
 * Bridges a BLE error callback to an RxJava subscriber: each BleError passed to onErrorResponse
 * goes unchanged to the wrapped subscriber's onError.
 */
package com.garvatec.ble.toolbox.protocol;

import com.garvatec.ble.BleError;
import com.garvatec.ble.Response;

import rx.Subscriber;

final /* synthetic */ class Rk4103ApiServiceImpl$5$$Lambda$1 implements Response.ErrorListener {
    private final Subscriber arg$1;

    private Rk4103ApiServiceImpl$5$$Lambda$1(Subscriber subscriber) {
        this.arg$1 = subscriber;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    static Response.ErrorListener get$Lambda(Subscriber subscriber) {
        return new Rk4103ApiServiceImpl$5$$Lambda$1(subscriber);
    }

    @Override
    public void onErrorResponse(BleError bleError) {
        this.arg$1.onError(bleError);
    }
}
