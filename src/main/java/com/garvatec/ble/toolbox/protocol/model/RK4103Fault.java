package com.garvatec.ble.toolbox.protocol.model;

/**
 * 故障: keeps the raw fault packet.
 */
public class RK4103Fault {

    private byte[] faultBytes;

    public void setFaultBytes(byte[] faultBytes) {
        this.faultBytes = faultBytes;
    }
}
