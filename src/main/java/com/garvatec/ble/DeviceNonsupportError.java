package com.garvatec.ble;

/**
 * The device has no BLE support usable here (API below 18).
 */
public class DeviceNonsupportError extends BleError {

    public DeviceNonsupportError() {
    }
}
