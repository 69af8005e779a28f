/*
 * Turns a Response.ErrorListener callback into an rx Subscriber error, so each BleError reaches
 * the subscriber's onError.
 */
package com.garvatec.ble.toolbox.protocol;

import com.garvatec.ble.BleError;
import com.garvatec.ble.Response;

import rx.Subscriber;

final class Rk4102ApiServiceImpl$7$$Lambda$1 implements Response.ErrorListener {
    private final Subscriber arg$1;

    private Rk4102ApiServiceImpl$7$$Lambda$1(Subscriber observer) {
        this.arg$1 = observer;
    }

    static Response.ErrorListener get$Lambda(Subscriber observer) {
        return new Rk4102ApiServiceImpl$7$$Lambda$1(observer);
    }

    @Override
    public void onErrorResponse(BleError error) {
        // The BleError is not wrapped; under the Rx contract, onError is terminal for this
        // subscriber.
        this.arg$1.onError(error);
    }
}
