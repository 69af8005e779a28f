package com.garvatec.ble;

/**
 * The reply arrived but could not be turned into the result entity.
 */
public class ParseError extends BleError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
