package com.clj.fastble.exception;

/**
 * Stand-in for FastBle 2.3.x's BleException (not served by any registry): why a Bluetooth step
 * failed.
 */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
