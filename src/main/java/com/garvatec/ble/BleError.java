package com.garvatec.ble;

/**
 * Base of every error a BLE request can end with; it reaches the request's ErrorListener.
 */
public class BleError extends Exception {

    public BleError() {
    }

    public BleError(String message) {
        super(message);
    }

    public BleError(Throwable cause) {
        super(cause);
    }

    public BleError(String message, Throwable cause) {
        super(message, cause);
    }
}
