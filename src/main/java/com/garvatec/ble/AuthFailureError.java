package com.garvatec.ble;

/**
 * The device refused the auth code, or the auth step itself failed.
 */
public class AuthFailureError extends BleError {

    public AuthFailureError(String message) {
        super(message);
    }

    public AuthFailureError(String message, Throwable cause) {
        super(message, cause);
    }
}
