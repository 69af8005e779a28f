package com.garvatec.ble.toolbox.protocol.model;

import com.garvatec.convert.RkField;

/**
 * 遥控结果: the device's reply to a key function (SPIRIT_KEYFUNC). The tree gives no layout; this
 * follows AuthResult: byte 0 is the result, 0 meaning success.
 */
public class RemoteControlResult {

    @RkField(length = 1, position = 0)
    private int result;

    public boolean isSuccess() {
        return result == 0;
    }
}
