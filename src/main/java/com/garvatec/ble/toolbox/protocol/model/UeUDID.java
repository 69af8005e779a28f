/*
 * Maps a controller type byte at offset 0 and a 12-byte UDID at offset 1. getUdid gives the UDID
 * as hex only for known types, and originBytes keeps the raw payload for toHexString.
 */
package com.garvatec.ble.toolbox.protocol.model;

import com.garvatec.ble.HexUtil;
import com.garvatec.convert.RkField;

/**
 * 用户唯一识别码
 */

public class UeUDID {
    /**
     * 车辆控制器类型
     * 1byte
     */
    @RkField(length = 1, position = 0)
    private byte type;

    /**
     * 车辆电控UDID
     * 12byte
     */
    @RkField(length = 12, position = 1)
    private byte[] udidBytes;


    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getUdid() {
        if (udidBytes != null) {
            // Types 0x01 and 0x02 both give the same hex output; any other type, or unset bytes,
            // gives an empty string.
            if (getType() == 0x01) {
                return HexUtil.bytesToHex(udidBytes);
            } else if (getType() == 0x02) {
                return HexUtil.bytesToHex(udidBytes);
            }
        }
        return "";
    }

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

}
