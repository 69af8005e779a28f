package com.garvatec.ble;

/**
 * Carries out one request and blocks until its answer; BasicBle does this over BLE.
 */
public interface HttpStack {

    NetworkResponse performRequest(Request<?> request) throws BleError;
}
