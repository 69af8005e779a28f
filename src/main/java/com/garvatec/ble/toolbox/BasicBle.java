/*
 * Runs one BLE request at a time over a shared RxAndroidBle connection, acting as the transport
 * behind the request queue. performRequest resolves the target's MAC to a device. When that device
 * differs from the cached one, it drops the old link, fetches an auth code, then scans, connects,
 * hands off to dealAuth and subscribes the notification UUIDs, blocking on a semaphore for up to
 * 35 s. Once connected, it issues a read or write and waits on this object's monitor. postResponse
 * and postError, called from Rx callbacks, fill responseContents or throwable and wake it.
 * Subclasses supply the auth step, the notification UUIDs and the test that decides which incoming
 * packet answers the request.
 */
package com.garvatec.ble.toolbox;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;
import com.garvatec.ble.BleAddressBuilder;
import com.garvatec.ble.BleError;
import com.garvatec.ble.BleLog;
import com.garvatec.ble.DeviceNonsupportError;
import com.garvatec.ble.HexUtil;
import com.garvatec.ble.HttpStack;
import com.garvatec.ble.NetworkResponse;
import com.garvatec.ble.NoLocationPermissionError;
import com.garvatec.ble.PermissionChecker;
import com.garvatec.ble.Request;
import com.garvatec.ble.RetryPolicy;
import com.garvatec.ble.ScanedDeviceConnectTimeoutError;
import com.garvatec.ble.TimeoutError;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.SerialSubscription;

public abstract class BasicBle implements HttpStack {

    /**
     * Starts at DISCONNECTED so a new subscriber gets a state at once; it outlives each
     * connection, unlike the per-device observable that feeds it.
     */
    private final BehaviorSubject<RxBleConnection.RxBleConnectionState> connectionStateSubject
            = BehaviorSubject.create(RxBleConnection.RxBleConnectionState.DISCONNECTED);
    /**
     * Each onNext ends the current connection through takeUntil in connectAndEnableNotification.
     */
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();
    /**
     * The current connection's feed of connectionStateSubject.
     */
    private final SerialSubscription connectionStateSubscription = new SerialSubscription();

    protected Context context;
    /**
     * Shared between performRequest and the Rx callbacks: request is the one being served, and
     * responseContents and throwable hold its outcome and are reset before each attempt. Both
     * still null after the wait means a timeout.
     */
    protected Request<?> request;
    protected byte[] responseContents;
    protected Throwable throwable;
    /**
     * Device of the current link; null forces the next performRequest through the full auth and
     * connect cycle.
     */
    private RxBleDevice bleDevice;
    private RxBleClient rxBleClient;
    /**
     * Shared connection set in connectAndEnableNotification and reset to null by clearSubscription
     * when the chain is unsubscribed.
     */
    protected Observable<RxBleConnection> connectionObservable;

    public BasicBle(Context context) {
        this.context = context;

        // RxBleClient is only created on API 18 and up; while it is null, performRequest throws
        // DeviceNonsupportError and observeConnectionStateChanges emits that error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rxBleClient = RxBleClient.create(context);
        }
    }

    /**
     * The request's retry policy decides. If retry throws, the give-up marker is added and the
     * error propagates out of performRequest; otherwise a retry marker is added and the caller
     * loops again.
     */
    private static void attemptRetryOnException(String logPrefix, Request<?> request,
                                                BleError exception) throws BleError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        // Read before retry is called, so both markers record the timeout that applied to the
        // attempt that just failed.
        int oldTimeout = request.getTimeoutMs();

        try {
            retryPolicy.retry(exception);
        } catch (BleError e) {
            request.addMarker(
                    String.format("%s-timeout-giveup [timeout=%s]", logPrefix, oldTimeout));
            throw e;
        }
        request.addMarker(String.format("%s-retry [timeout=%s]", logPrefix, oldTimeout));
    }

    /**
     * synchronized so only one request runs per instance; the wait inside releases the monitor so
     * postResponse and postError can get in.
     */
    @Override
    public synchronized NetworkResponse performRequest(Request<?> request) throws BleError {

        this.request = request;

        long requestStart = SystemClock.elapsedRealtime();
        try {

            // Exits only by return or throw, or falls through to DeviceNonsupportError when
            // rxBleClient is null. Each pass either connects a new device, sends the request, or
            // clears a dropped device so the next pass reconnects.
            while (rxBleClient != null) {
                RxBleDevice bleDevice = rxBleClient.getBleDevice(BleAddressBuilder.getMacAddress(this.request.getTarget()));

                // Reference comparison: a different device object, or a null cache, means a new
                // connection, and the old link is ended first.
                if (this.bleDevice != bleDevice) {
                    triggerDisconnect();
                    this.bleDevice = bleDevice;
                    responseContents = null;
                    throwable = null;

                    Semaphore semaphore = new Semaphore(0);

                    // The auth code arrives through a callback that either records the error or
                    // connects; each of its paths has to release the semaphore.
                    this.request.getAuthCodeCreator().getAuthCode(
                            (String authCode, int authenticationSetValue, Throwable error) -> {
                                if (error != null) {
                                    throwable = error;
                                    semaphore.release();
                                } else {
                                    try {
                                        connectAndEnableNotification(authCode, authenticationSetValue, semaphore);
                                    } catch (InterruptedException e) {
                                        throwable = e;
                                        semaphore.release();
                                    }
                                }
                            }
                    );

                    // Gives the whole auth, scan, connect and notification setup 35 s; a timeout
                    // here throws rather than retrying.
                    if (!semaphore.tryAcquire(35000, TimeUnit.MILLISECONDS)) {
                        throwable = new TimeoutException();
                    }

                    if (throwable != null) {
                        if (throwable instanceof BleError) throw (BleError) throwable;
                        else throw new BleError(throwable);
                    }
                    // Loops back so the newly cached device is checked for CONNECTED before the
                    // request is sent.
                    continue;
                }

                if (isConnected()) {
                    responseContents = null;
                    throwable = null;

                    if (BleLog.isDEBUG()) {
                        String uuid = BleAddressBuilder.getUuidString(this.request.getTarget());
                        int channel = this.request.getMethod();
                        byte[] writeValue = this.request.getWriteValue();
                        BleLog.d("uuid:%s channel:%s value:%s", uuid != null && uuid.split("-").length > 0 ? uuid.split("-")[0] : "", channel, writeValue != null ? HexUtil.bytesToHex(writeValue) : "");
                    }

                    // Method 0 reads the target characteristic and method 1 writes getWriteValue
                    // to it. Any other method sends nothing, so only a notification accepted by
                    // effectiveResponse can end the wait.
                    switch (this.request.getMethod()) {
                        case 0:
                            // read, answered on channel 1
                            connectionObservable.flatMap(connection -> connection.readCharacteristic(BleAddressBuilder.getCharacteristicUuid(this.request.getTarget())))
                                    .subscribe(
                                            bs -> postResponse(BleAddressBuilder.getCharacteristicUuid(this.request.getTarget()).toString(), 1, bs),
                                            e -> postError(e)
                                    );
                            break;
                        case 1:
                            // write, answered on channel 0
                            connectionObservable.flatMap(connection -> connection.writeCharacteristic(BleAddressBuilder.getCharacteristicUuid(this.request.getTarget()), this.request.getWriteValue()))
                                    .subscribe(
                                            bs -> postResponse(BleAddressBuilder.getCharacteristicUuid(this.request.getTarget()).toString(), 0, bs),
                                            e -> postError(e)
                                    );
                            break;
                        default:
                            break;
                    }

                    // Releases the monitor until notifyAll or the request timeout; by Object.wait
                    // rules, a timeout of 0 waits until notified.
                    wait(this.request.getTimeoutMs());

                    if (responseContents == null && throwable == null) {
                        throwable = new TimeoutException();
                    }

                    if (throwable != null) {
                        // Only timeouts are retried, by resending on the next pass of the loop;
                        // any other error ends the request.
                        if (throwable instanceof TimeoutException) {
                            attemptRetryOnException("performRequest",
                                    this.request, new TimeoutError());
                            continue;
                        } else {
                            throw new BleError(throwable);
                        }
                    }

                    return new NetworkResponse(responseContents,
                            SystemClock.elapsedRealtime() - requestStart);
                }
                // The cached device is no longer connected; clearing it sends the next pass
                // through the reconnect branch.
                this.bleDevice = null;
            }
            throw new DeviceNonsupportError();
        } catch (InterruptedException e) {
            throw new BleError(e);
        }
    }

    private boolean isConnected() {
        return bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    private void clearSubscription() {
        connectionObservable = null;
    }

    private void triggerDisconnect() {
        disconnectTriggerSubject.onNext(null);
    }

    /**
     * Called with connectionObservable already set, so implementations can use the shared link; it
     * runs before notifications are subscribed.
     */
    protected abstract void dealAuth(String authCode, int authenticationSetValue, Semaphore semaphore);

    /**
     * Every error path releases semaphore once. Otherwise it is released here only when authCode
     * is null and there are no notification UUIDs; in other cases dealAuth has to release it, or
     * performRequest waits out its 35 s.
     */
    private void connectAndEnableNotification(final String authCode, final int authenticationSetValue, Semaphore semaphore) throws InterruptedException {

        // Without coarse location the scan is not attempted; the error is stored and the waiter
        // released.
        if (!PermissionChecker.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            throwable = new BleError("没有定位权限", new NoLocationPermissionError());
            semaphore.release();
            return;
        }

        //scanning–connection cycle,扫描到了就连接，避免耗太多时间
        Semaphore scanSemaphore = new Semaphore(0);
        // Scans only to confirm that the cached device is in range. The first matching result
        // releases scanSemaphore; a scan error is stored on the field and also releases it.
        Subscription scanSubscription = rxBleClient.scanBleDevices().observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        rxBleScanResult -> {
                            if (bleDevice == rxBleScanResult.getBleDevice()) {
                                scanSemaphore.release();
                            }
                        },
                        throwable -> {
                            this.throwable = throwable;
                            scanSemaphore.release();
                        }
                );
        // Allows 5 s to find the device, and the scan is stopped either way.
        if (!scanSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
            throwable = new BleError("没有找到车", new TimeoutException());
            scanSubscription.unsubscribe();
            semaphore.release();
            return;
        } else {
            scanSubscription.unsubscribe();
        }

        // Set by the scan error handler.
        if (throwable != null) {
            semaphore.release();
            return;
        }

        //Connection Status
        Observable<RxBleConnection.RxBleConnectionState> observable = bleDevice
                .observeConnectionStateChanges();

        // Feeds the subject so observeConnectionStateChanges keeps working across reconnects. Each
        // connect's feed replaces the previous one.
        connectionStateSubscription.set(observable.subscribe(
                connectionStateSubject::onNext,
                connectionStateSubject::onError
        ));

        //Connection
        this.connectionObservable = bleDevice
                .establishConnection(context, false)
                .takeUntil(disconnectTriggerSubject)
                .doOnUnsubscribe(this::clearSubscription)
                .compose(new ConnectionSharingAdapter());

        // This first subscription opens the link. ConnectionSharingAdapter lets later reads,
        // writes and notifications reuse it. The disconnect trigger ends it, and unsubscribing
        // clears connectionObservable. The connect signal has its own semaphore, so scan results
        // that arrived before the scan stopped cannot stand for it.
        Semaphore connectSemaphore = new Semaphore(0);
        connectionObservable.subscribe(
                rxBleConnection -> connectSemaphore.release(),
                e -> {
                    throwable = new BleError("UNCONNECT_SCANED_DEVICE", e);
                    connectSemaphore.release();
                }
        );
        // Allows 5 s to connect; a timeout or a connect error both return here with throwable set.
        if (!connectSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
            throwable = new BleError("UNCONNECT_SCANED_DEVICE", new ScanedDeviceConnectTimeoutError());
            semaphore.release();
            return;
        }

        if (throwable != null) {
            semaphore.release();
            return;
        }

        //Auth
        dealAuth(authCode, authenticationSetValue, semaphore);

        //Setup Notification
        String[] uuids = notificationUUIDs();
        // Each UUID gets its own notification subscription on the shared link.
        if (uuids != null) {
            for (String uuid : uuids) {
                setupNotification(uuid);
            }
        }

        //Release
        if (authCode == null && (uuids == null || uuids.length == 0)) {
            // With no auth and no notifications, the waiter is released once the shared connection
            // emits, or with the error if the connection fails.
            this.connectionObservable.subscribe(
                    rxBleConnection -> semaphore.release(),
                    e -> {
                        throwable = new BleError(e);
                        semaphore.release();
                    }
            );
        }
    }

    /**
     * Forwards every packet on uuid to postResponse as channel 2 and any error to postError; the
     * subscription lasts as long as the shared link.
     */
    private void setupNotification(String uuid) {
        connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.setupNotification(UUID.fromString(uuid)))
                .flatMap(notificationObservable -> notificationObservable)
                .subscribe(
                        bs -> postResponse(uuid, 2, bs),
                        e -> postError(e)
                );
    }

    /**
     * Null or empty means no notifications are subscribed.
     */
    protected abstract String[] notificationUUIDs();

    /**
     * Gets the monitor only while performRequest is waiting or not running. A packet counts only
     * if the current request has no delivered response yet and effectiveResponse accepts it; a
     * rejected packet leaves the wait running.
     */
    private synchronized void postResponse(String uuid, int channel, byte[] responseContents) {

        if (BleLog.isDEBUG()) {
            BleLog.d("uuid:%s channel:%s value:%s", uuid != null && uuid.split("-").length > 0 ? uuid.split("-")[0] : "", channel, responseContents != null ? HexUtil.bytesToHex(responseContents) : "");
        }

        if (!request.hasHadResponseDelivered()) {
            if (effectiveResponse(uuid, channel, responseContents)) {

                if (BleLog.isDEBUG()) {
                    BleLog.d("Hit uuid:%s channel:%s value:%s", uuid != null && uuid.split("-").length > 0 ? uuid.split("-")[0] : "", channel, responseContents != null ? HexUtil.bytesToHex(responseContents) : "");
                }
                this.responseContents = responseContents;
                notifyAll();
            }
        }
    }

    /**
     * The channel is 0 for write results, 1 for read results and 2 for notifications.
     */
    protected abstract boolean effectiveResponse(String uuid, int channel,
                                                 byte[] responseContents);

    /**
     * Any error ends the current wait; performRequest retries only TimeoutException.
     */
    private synchronized void postError(Throwable throwable) {
        this.throwable = throwable;
        notifyAll();
    }

    /**
     * Clearing the device first makes the next performRequest reconnect and re-authenticate.
     */
    public void closeConnection() {
        this.bleDevice = null;
        triggerDisconnect();
    }

    public RxBleClient getRxBleClient() {
        return rxBleClient;
    }

    /**
     * distinctUntilChanged drops repeated states, which can occur when a reconnect starts a new
     * feed.
     */
    public Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges()
            throws BleError {
        if (rxBleClient == null) {
            return Observable.error(new DeviceNonsupportError());
        }

        return connectionStateSubject.distinctUntilChanged();
    }
}
