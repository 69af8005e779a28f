/*
 * BleRequest that always reports IMMEDIATE priority to the queue.
 */
package com.garvatec.ble.toolbox;

import com.garvatec.ble.Response;

public class ImmediateBleRequest<T> extends BleRequest<T> {

    public ImmediateBleRequest(int method, String url, byte[] writeValue, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, writeValue, listener, errorListener);
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }
}
