/*
 * Holds a 16-byte MD5 digest at offset 0 for the upgrade integrity check, kept as a hex string and
 * as bytes.
 */
package com.garvatec.ble.toolbox.protocol.model;

import com.garvatec.ble.HexUtil;
import com.garvatec.convert.RkField;

/**
 * 固件升级完整性校验
 */

public class UpgradeFirmwareCheck {

    private String md5;

    @RkField(length = 16, position = 0)
    private byte[] md5Bytes;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
        // A 32-digit hex digest yields the 16 bytes that the RkField length expects.
        this.md5Bytes = HexUtil.hexToBytes(md5);
    }

    @Override
    public String toString() {
        return "UpgradeFirmwareCheck{" +
                "md5='" + md5 + '\'' +
                '}';
    }
}
