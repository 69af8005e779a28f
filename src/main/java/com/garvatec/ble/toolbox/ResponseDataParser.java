package com.garvatec.ble.toolbox;

import com.garvatec.ble.NetworkResponse;

/**
 * Turns the accepted reply of a BleRequest into its result.
 */
public interface ResponseDataParser<T> {

    T parse(NetworkResponse response);
}
