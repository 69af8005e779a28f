/*
 * Maps a remote-control entry: an index byte at offset 0 and a 6-byte MAC at offset 1.
 * setMacAddress keeps the string and byte forms in step, and getMacAddress always rebuilds its
 * result from the bytes.
 */
package com.garvatec.ble.toolbox.protocol.model;

import com.garvatec.ble.HexUtil;
import com.garvatec.convert.RkField;

/**
 * 遥控器
 */

public class RemoteController {

    /**
     * 遥控器序号
     * 1byte
     */
    @RkField(length = 1, position = 0)
    private int index;

    private String macAddress;

    /**
     * 遥控器MAC地址
     * 6byte
     */
    @RkField(length = 6, position = 1)
    private byte[] macAddressBytes;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getMacAddress() {
        // Returns plain hex with no colons, even if the address was set with colons.
        return HexUtil.bytesToHex(macAddressBytes);
    }

    public void setMacAddress(String macAddress) {
        // Colons are stripped first, so a 17-character MAC becomes 12 hex digits and then 6 bytes.
        this.macAddress = macAddress.replace(":", "");
        this.macAddressBytes = HexUtil.hexToBytes(this.macAddress);
    }

    @Override
    public String toString() {
        return "RemoteController{" +
                "index=" + index +
                ", macAddress='" + getMacAddress() + '\'' +
                '}';
    }
}
