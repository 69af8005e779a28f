/*
 * Entry point that wires an Rk410Ble transport into a started RequestQueue. It exposes the
 * protocol API built on that queue, along with connection control and streams for connection and
 * auth state. Calls made through getRk4103ApiService pass through the queue to the same ble
 * instance that disconnect and the observers act on.
 */
package com.garvatec.ble.toolbox;

import android.content.Context;

import com.polidea.rxandroidble.RxBleConnection;
import com.garvatec.ble.BleError;
import com.garvatec.ble.RequestQueue;
import com.garvatec.ble.toolbox.protocol.Rk4103ApiService;
import com.garvatec.ble.toolbox.protocol.Rk4103ApiServiceImpl;
import com.garvatec.ble.toolbox.protocol.Rk410Ble;
import com.garvatec.ble.toolbox.protocol.model.AuthResult;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RkBluetoothClient {

    private Rk410Ble ble;
    private RequestQueue mRequestQueue;
    private Rk4103ApiService rk4103ApiService;

    private RkBluetoothClient(Context context) {
        ble = new Rk410Ble(context);
        mRequestQueue = new RequestQueue(ble);
        // Started here so that requests from the API service are processed as soon as create
        // returns.
        mRequestQueue.start();
        rk4103ApiService = new Rk4103ApiServiceImpl(mRequestQueue);
    }

    public static RkBluetoothClient create(Context context) {
        return new RkBluetoothClient(context);
    }

    public void setQueueSize(int size) throws Exception {
        mRequestQueue.setQueueSize(size);
    }

    public void cancelAllTask() {
        // The predicate matches every queued request.
        mRequestQueue.cancelAll(request -> true);
    }

    public void disconnect() {
        ble.closeConnection();
    }

    public Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges()
            throws BleError {
        return ble.observeConnectionStateChanges();
    }

    public PublishSubject<AuthResult> observeAuthResult() {
        return ble.getAuthResultSubject();
    }

    public Rk4103ApiService getRk4103ApiService() {
        return rk4103ApiService;
    }
}
