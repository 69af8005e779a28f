package com.garvatec.convert.exception;

/**
 * An @RkField is put on a field of a type the converter does not handle.
 */
public class RkFieldException extends Exception {

    public RkFieldException(String message) {
        super(message);
    }
}
