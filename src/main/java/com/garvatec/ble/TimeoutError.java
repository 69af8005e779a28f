package com.garvatec.ble;

/**
 * No matching reply arrived within the request's timeout; handed to the retry policy.
 */
public class TimeoutError extends BleError {

    public TimeoutError() {
    }
}
