/*
 * Decodes a version reply with a fixed layout and no type byte: three software bytes at offsets 1
 * to 3 and four firmware characters at offsets 4 to 7. Offset 0 is not mapped. Both getters build
 * their strings from these fields on each call.
 */
package com.garvatec.ble.toolbox.protocol.model;

import com.garvatec.convert.RkField;

/**
 * 固件版本应答结果数据体
 */

public class FirmwareVersion4102 {

    private String softVersionCode;

    /**
     * 软件版本
     * 3byte
     */
    @RkField(length = 1, position = 1)
    private byte softVersionCode1;
    @RkField(length = 1, position = 2)
    private byte softVersionCode2;
    @RkField(length = 1, position = 3)
    private byte softVersionCode3;

    private String firmVersionCode;

    /**
     * 固件版本
     * 4byte
     */
    @RkField(length = 1, position = 4)
    private char firmVersionCode1;
    @RkField(length = 1, position = 5)
    private char firmVersionCode2;
    @RkField(length = 1, position = 6)
    private char firmVersionCode3;
    @RkField(length = 1, position = 7)
    private char firmVersionCode4;

    public String getSoftVersionCode() {
        // Gives the same layout as type 0 in FirmwareVersion: bytes 1, 2, 3 give "0102.03".
        return String.format("%02d", softVersionCode1) +
                String.format("%02d", softVersionCode2) + "." +
                String.format("%02d", softVersionCode3);
    }

    public String getFirmVersionCode() {
        // Joins the four chars in order, as RkField filled them from one byte each.
        return String.valueOf(firmVersionCode1) +
                String.valueOf(firmVersionCode2) +
                String.valueOf(firmVersionCode3) +
                String.valueOf(firmVersionCode4);
    }

    @Override
    public String toString() {
        return "FirmwareVersion{" +
                ", softVersionCode='" + getSoftVersionCode() + '\'' +
                ", firmVersionCode='" + getFirmVersionCode() + '\'' +
                '}';
    }
}
