package com.garvatec.ble.toolbox.protocol;

import com.garvatec.ble.BleError;
import com.garvatec.ble.Response;

import rx.f_2;

final /* synthetic */ class Rk410ApiServiceImpl$9$$Lambda$1 implements Response.ErrorListener {
    private final f_2 arg$1;

    private Rk410ApiServiceImpl$9$$Lambda$1(f_2 observer) {
        this.arg$1 = observer;
    }

    static Response.ErrorListener get$Lambda(f_2 observer) {
        return new Rk410ApiServiceImpl$9$$Lambda$1(observer);
    }

    @Override
    public void onErrorResponse(BleError bleError) {
        // Passes the BleError unchanged to arg$1.onError, so downstream receives the original
        // error instead of a wrapped one.
        arg$1.onError(bleError);
    }
}
