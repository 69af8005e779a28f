/*
 * Decodes a version reply: a type byte at offset 0, four software bytes at offsets 1 to 4 and four
 * firmware bytes at offsets 5 to 8, each mapped by RkField. Both getters branch on the type byte
 * to pick which bytes are used and how they are printed, and return an empty string for types they
 * do not handle. originBytes keeps the raw payload only for toHexString.
 */
package com.garvatec.ble.toolbox.protocol.model;

import com.garvatec.ble.HexUtil;
import com.garvatec.convert.RkField;

/**
 * 固件版本
 */

public class FirmwareVersion {

    /**
     * 类型
     * 1byte
     */
    @RkField(length = 1, position = 0)
    private byte type;

    /**
     * 软件版本
     * 4byte
     */
    @RkField(length = 1, position = 1)
    private byte softVersionCode1;
    @RkField(length = 1, position = 2)
    private byte softVersionCode2;
    @RkField(length = 1, position = 3)
    private byte softVersionCode3;
    @RkField(length = 1, position = 4)
    private byte softVersionCode4;

    /**
     * 固件版本
     * 4byte
     */
    @RkField(length = 1, position = 5)
    private byte firmVersionCode1;
    @RkField(length = 1, position = 6)
    private byte firmVersionCode2;
    @RkField(length = 1, position = 7)
    private byte firmVersionCode3;
    @RkField(length = 1, position = 8)
    private byte firmVersionCode4;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getSoftVersionCode() {
        // Types 0 and 3 use the first three software bytes; bytes 1, 2, 3 give "0102.03".
        if (getType() == 0 || getType() == 3) {
            return String.format("%02d", softVersionCode1) +
                    String.format("%02d", softVersionCode2) + "." +
                    String.format("%02d", softVersionCode3);
        } else if (getType() == 1) {
            return String.format("%02d", softVersionCode1) + "." +
                    String.format("%02d", softVersionCode2) + "." +
                    String.format("%02d", softVersionCode3) + "." +
                    String.format("%02d", softVersionCode4);
        } else if (getType() == 2) {
            // Type 2 skips the first byte; bytes 9, 1, 2, 3 give "0102.03".
            return String.format("%02d", softVersionCode2) +
                    String.format("%02d", softVersionCode3) + "." +
                    String.format("%02d", softVersionCode4);
        }

        return "";
    }

    public String getFirmVersionCode() {
        if (getType() == 0 || getType() == 2 || getType() == 3) {
            // Each byte is cast to char, so four ASCII bytes form a four-character code; a byte
            // above 0x7F sign-extends to a char of 0xFF80 or higher.
            return String.valueOf((char) firmVersionCode1) +
                    String.valueOf((char) firmVersionCode2) +
                    String.valueOf((char) firmVersionCode3) +
                    String.valueOf((char) firmVersionCode4);
        } else if (getType() == 1) {
            // Type 1 prints the firmware bytes as two-digit decimals, so 1, 2, 3, 4 gives
            // "01020304".
            return String.format("%02d", firmVersionCode1) +
                    String.format("%02d", firmVersionCode2) +
                    String.format("%02d", firmVersionCode3) +
                    String.format("%02d", firmVersionCode4);
        }
        return "";
    }

    /**
     * Raw reply bytes, stored only through setOriginBytes and read only by toHexString.
     */
    private byte[] originBytes;

    public void setOriginBytes(byte[] originBytes) {
        this.originBytes = originBytes;
    }

    public String toHexString() {
        if (originBytes != null) {
            return HexUtil.bytesToHex(originBytes);
        }
        return "";
    }

    @Override
    public String toString() {
        return "FirmwareVersion{" +
                ", softVersionCode='" + getSoftVersionCode() + '\'' +
                ", firmVersionCode='" + getFirmVersionCode() + '\'' +
                '}';
    }
}
