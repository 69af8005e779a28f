package com.garvatec.upgrade.utils;

import java.nio.charset.Charset;

/**
 * Payload of the gateway (GPS) status parameter, code 0x15: the IMEI as ASCII text followed by
 * one byte, 1 enabled and 0 disabled (the order of the arguments; the tree fixes none).
 */
public class ParamUtils {

    public static byte[] getGpsStatusParamsBytes(String imei, boolean enabled) {
        byte[] imeiBytes = imei.getBytes(Charset.forName("US-ASCII"));
        byte[] bytes = new byte[imeiBytes.length + 1];
        System.arraycopy(imeiBytes, 0, bytes, 0, imeiBytes.length);
        bytes[imeiBytes.length] = (byte) (enabled ? 1 : 0);
        return bytes;
    }
}
