package com.garvatec.convert.exception;

/**
 * The packet does not reach a field's bytes (it is missing or too short).
 */
public class FieldConvertException extends Exception {

    public FieldConvertException(String message) {
        super(message);
    }
}
