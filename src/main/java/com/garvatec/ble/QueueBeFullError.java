package com.garvatec.ble;

/**
 * The request queue already holds more than RequestQueue.MAX_QUEUE_SIZE requests.
 */
public class QueueBeFullError extends BleError {

    public QueueBeFullError(String message) {
        super(message);
    }
}
