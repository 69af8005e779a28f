package com.garvatec.ble.toolbox.protocol;

import com.garvatec.ble.BleError;
import com.garvatec.ble.Response;

import rx.f_2;

final class Rk4102ApiServiceImpl$8$$Lambda$1 implements Response.ErrorListener {
    private final f_2 arg$1;

    private Rk4102ApiServiceImpl$8$$Lambda$1(f_2 observer) {
        this.arg$1 = observer;
    }

    static Response.ErrorListener get$Lambda(f_2 observer) {
        return new Rk4102ApiServiceImpl$8$$Lambda$1(observer);
    }

    @Override
    public void onErrorResponse(BleError error) {
        this.arg$1.onError(error);
    }
}
