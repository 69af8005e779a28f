package com.garvatec.ble;

import com.garvatec.ble.toolbox.protocol.model.CallAndMsgParameter;

/**
 * Payload of the call and message parameter (code 0x18). CallAndMsgParameter holds no field in
 * this build, so there is nothing to encode and the payload is empty.
 */
public class CallMsgEncoder {

    public static byte[] encode(CallAndMsgParameter parameter) {
        return new byte[0];
    }
}
