package com.garvatec.ble;

/**
 * The packet that answered a request, as the HttpStack accepted it.
 */
public class NetworkResponse {

    /** Raw reply bytes. */
    public final byte[] bytes;

    /** Time from the start of performRequest to the reply, in ms. */
    public final long networkTimeMs;

    public NetworkResponse(byte[] bytes, long networkTimeMs) {
        this.bytes = bytes;
        this.networkTimeMs = networkTimeMs;
    }
}
