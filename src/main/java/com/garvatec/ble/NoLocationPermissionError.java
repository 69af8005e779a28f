package com.garvatec.ble;

/**
 * BLE scanning needs the location permission, and it is not granted.
 */
public class NoLocationPermissionError extends BleError {

    public NoLocationPermissionError() {
    }
}
