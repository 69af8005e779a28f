package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Stand-in for FastBle 2.3.x's BleWriteCallback (not served by any registry), called on the main
 * thread. The data goes in one packet, so a success reports packet 1 of 1.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
