package com.garvatec.ble;

/**
 * The scanned device was found but the connection did not come up in time.
 */
public class ScanedDeviceConnectTimeoutError extends BleError {

    public ScanedDeviceConnectTimeoutError() {
    }
}
