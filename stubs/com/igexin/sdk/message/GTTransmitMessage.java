package com.igexin.sdk.message;

/**
 * Stand-in for Getui's GTTransmitMessage (not served by any registry): a pass-through message,
 * whose payload is the app's own bytes.
 */
public class GTTransmitMessage {

    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
