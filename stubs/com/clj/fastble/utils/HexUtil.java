package com.clj.fastble.utils;

/**
 * Stand-in for FastBle 2.3.x's HexUtil (not served by any registry): bytes to lowercase hex text
 * and back.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase digits per byte, with nothing between them.
     */
    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /**
     * Two lowercase digits per byte, with a space between bytes when addSpace is set.
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            if (addSpace && text.length() > 0) {
                text.append(' ');
            }
            text.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return text.toString();
    }

    /**
     * Reads two hex digits (either case) per byte.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
