package com.garvatec.ble;

/**
 * A queue size outside 1..RequestQueue.MAX_QUEUE_SIZE was asked for.
 */
public class QueueSizeOutOfBoundError extends BleError {

    public QueueSizeOutOfBoundError() {
    }
}
