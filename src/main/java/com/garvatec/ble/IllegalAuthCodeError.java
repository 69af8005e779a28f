package com.garvatec.ble;

/**
 * The auth code is in none of the forms AuthCodeDecoder accepts, or could not be decrypted.
 */
public class IllegalAuthCodeError extends BleError {

    public IllegalAuthCodeError(String message) {
        super(message);
    }
}
