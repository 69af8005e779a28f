/*
 * Specializes BasicBle for a device that authenticates over one dedicated characteristic and sends
 * its other replies as notifications. dealAuth decodes the auth code, enables notifications on the
 * auth characteristic, and writes the decoded bytes there once notifications are set up. It turns
 * the reply, or any failure, into an AuthResult published on authResultSubject before releasing
 * the caller's semaphore. notificationUUIDs supplies the characteristics used for notifications,
 * and effectiveResponse decides whether a notification answers the current request, keyed by the
 * request target's UUID. The connectionObservable, request and throwable fields used here come
 * from BasicBle.
 */
package com.garvatec.ble.toolbox.protocol;

import android.content.Context;

import com.garvatec.ble.AuthCodeDecoder;
import com.garvatec.ble.AuthFailureError;
import com.garvatec.ble.BleAddressBuilder;
import com.garvatec.ble.IllegalAuthCodeError;
import com.garvatec.ble.toolbox.BasicBle;
import com.garvatec.ble.toolbox.protocol.model.AuthResult;
import com.garvatec.convert.RkFieldConverter;
import com.garvatec.convert.exception.FieldConvertException;
import com.garvatec.convert.exception.RkFieldException;

import java.util.UUID;
import java.util.concurrent.Semaphore;

import rx.subjects.PublishSubject;

public class Rk410Ble extends BasicBle {

    /**
     * Carries one AuthResult per dealAuth outcome. As a PublishSubject it keeps no history, so a
     * subscriber sees an attempt's result only if it subscribes before dealAuth emits.
     */
    private final PublishSubject<AuthResult> authResultSubject = PublishSubject.create();

    public Rk410Ble(Context context) {
        super(context);
    }

    /**
     * Each outcome (parsed reply, unparsable reply, notification or write failure, undecodable
     * authCode) publishes an AuthResult before releasing the semaphore. Every failure also sets
     * throwable.
     */
    @Override
    protected void dealAuth(final String authCode, final int type, final Semaphore semaphore) {
        try {
            // Decoding comes first so that a malformed auth code fails before any GATT traffic; an
            // IllegalAuthCodeError raised here lands in the catch at the end.
            final byte[] authCodeBytes = AuthCodeDecoder.decodeAuthCode(authCode);
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(UUID.fromString(CGGattAttributes.SPIRIT_AUTH_CODE)))
                    .doOnNext(notificationObservable -> {
                        // The write is issued only inside doOnNext, after the notification
                        // observable exists, so the device's reply cannot arrive before the app is
                        // listening. Its success callback is empty because the answer comes back
                        // through the notification stream below.
                        connectionObservable
                                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(UUID.fromString(CGGattAttributes.SPIRIT_AUTH_CODE), authCodeBytes))
                                .subscribe(bytes -> {
                                }, e -> {
                                    throwable = new AuthFailureError("写入鉴权码失败", e);
                                    AuthResult authResult = AuthResult.error(BleAddressBuilder.getMacAddress(request.getTarget()), authCode.getBytes());
                                    authResult.setAuthCode(authCode.getBytes());
                                    authResult.setConnectedDeviceAddress(BleAddressBuilder.getMacAddress(request.getTarget()));
                                    authResultSubject.onNext(authResult);
                                    semaphore.release();
                                });
                    })
                    .flatMap(notificationObservable -> notificationObservable)
                    .subscribe(bytes -> {
                        // Parse errors are printed and swallowed: parsed stays null and falls back
                        // to an error result, so the semaphore is still released.
                        AuthResult parsed = null;
                        try {
                            parsed = RkFieldConverter.bytes2entity(new AuthResult(), bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            e.printStackTrace();
                        }
                        final AuthResult authResult = parsed != null ? parsed
                                : AuthResult.error(BleAddressBuilder.getMacAddress(request.getTarget()), authCode.getBytes());
                        // throwable is set only when the result reports failure; a successful
                        // reply leaves throwable untouched.
                        if (!authResult.isSuccess()) {
                            throwable = new AuthFailureError(authResult.getResultDesc());
                        }
                        // Only this path records the auth code string; the failure paths set just
                        // the raw bytes and the device address.
                        authResult.setAuthCodeStr(authCode);
                        authResult.setAuthCode(authCode.getBytes());
                        authResult.setConnectedDeviceAddress(BleAddressBuilder.getMacAddress(request.getTarget()));
                        authResultSubject.onNext(authResult);
                        semaphore.release();

                    }, e -> {
                        // Reached when the connection, the notification setup or the notification
                        // stream itself errors.
                        throwable = new AuthFailureError("注册鉴权通知失败", e);
                        AuthResult authResult = AuthResult.error(BleAddressBuilder.getMacAddress(request.getTarget()), authCode.getBytes());
                        authResult.setAuthCode(authCode.getBytes());
                        authResult.setConnectedDeviceAddress(BleAddressBuilder.getMacAddress(request.getTarget()));
                        authResultSubject.onNext(authResult);
                        semaphore.release();
                    });
        } catch (IllegalAuthCodeError illegalAuthCodeError) {
            throwable = new AuthFailureError("解密鉴权码失败", illegalAuthCodeError);
            AuthResult authResult = AuthResult.error(BleAddressBuilder.getMacAddress(request.getTarget()), authCode.getBytes());
            authResult.setAuthCode(authCode.getBytes());
            authResult.setConnectedDeviceAddress(BleAddressBuilder.getMacAddress(request.getTarget()));
            authResultSubject.onNext(authResult);
            semaphore.release();
        }
    }

    @Override
    protected String[] notificationUUIDs() {
        // The auth characteristic is not listed because dealAuth sets up its own notification on
        // it.
        return new String[]{
                CGGattAttributes.SPIRIT_FAULTDATA,
                CGGattAttributes.SPIRIT_WRT_PARAM,
                CGGattAttributes.SPIRIT_PARAM_RST,
                CGGattAttributes.SPIRIT_KEYFUNC,
                CGGattAttributes.SPIRIT_UEUPGRADE,
                CGGattAttributes.SPIRIT_UEUPGRADE_DATA
        };
    }

    /**
     * A notification answers the pending request only when its characteristic and channel fit
     * the target's UUID. Unknown targets return false.
     */
    @Override
    protected boolean effectiveResponse(String uuid, int channel, byte[] bytes) {
        // The target's UUID picks the branch. For example, a SPIRIT_FAULTDATA target accepts only
        // a SPIRIT_FAULTDATA notification on channel 2 with at least 6 bytes, so a 5-byte packet
        // is ignored.
        if (BleAddressBuilder.getUuidString(request.getTarget()).equals(CGGattAttributes.SPIRIT_SYNCDATA)) {
            return uuid.equals(CGGattAttributes.SPIRIT_SYNCDATA) && channel == 1;
        } else if (BleAddressBuilder.getUuidString(request.getTarget()).equals(CGGattAttributes.SPIRIT_FAULTDATA)) {
            return uuid.equals(CGGattAttributes.SPIRIT_FAULTDATA) && channel == 2 && bytes != null && bytes.length >= 6;
        } else if (BleAddressBuilder.getUuidString(request.getTarget()).equals(CGGattAttributes.SPIRIT_WRT_PARAM)) {
            // A parameter write may be answered on either the write characteristic or the reset
            // characteristic.
            return (uuid.equals(CGGattAttributes.SPIRIT_WRT_PARAM) || uuid.equals(CGGattAttributes.SPIRIT_PARAM_RST)) && channel == 2;
        } else if (BleAddressBuilder.getUuidString(request.getTarget()).equals(CGGattAttributes.SPIRIT_KEYFUNC)) {
            return uuid.equals(CGGattAttributes.SPIRIT_KEYFUNC) && channel == 2;
        } else if (BleAddressBuilder.getUuidString(request.getTarget()).equals(CGGattAttributes.SPIRIT_UEUPGRADE)) {
            return uuid.equals(CGGattAttributes.SPIRIT_UEUPGRADE) && channel == 2;
        } else if (BleAddressBuilder.getUuidString(request.getTarget()).equals(CGGattAttributes.SPIRIT_UEUPGRADE_DATA)) {
            // Upgrade data is the only target expecting channel 0, and sync data the only one
            // expecting channel 1; the rest use channel 2.
            return uuid.equals(CGGattAttributes.SPIRIT_UEUPGRADE_DATA) && channel == 0;
        }
        return false;
    }

    /**
     * Callers subscribe here to receive authentication outcomes.
     */
    public PublishSubject<AuthResult> getAuthResultSubject() {
        return authResultSubject;
    }

}
