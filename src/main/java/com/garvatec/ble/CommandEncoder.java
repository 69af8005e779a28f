package com.garvatec.ble;

import java.util.Arrays;

/**
 * Frames written to the device and the payload cut out of parameter replies. The tree fixes no
 * layout; the one used here is the plainest the callers allow:
 * <ul>
 * <li>key function (SPIRIT_KEYFUNC): one byte, the key code;</li>
 * <li>parameter (SPIRIT_WRT_PARAM): flag (0 read, 1 write), code, payload length, payload;</li>
 * <li>upgrade (SPIRIT_UEUPGRADE): opcode, data length, data (no read/write flag);</li>
 * <li>a parameter reply has the same 3-byte header, so its payload starts at offset 3.</li>
 * </ul>
 */
public class CommandEncoder {

    private static final int HEADER_LENGTH = 3;

    public static byte[] encode(int keyCode) {
        return new byte[]{(byte) keyCode};
    }

    /**
     * A null payload sends the header alone, with length 0.
     */
    public static byte[] encode(int flag, int code, byte[] payload) {
        int length = payload == null ? 0 : payload.length;
        byte[] frame = new byte[HEADER_LENGTH + length];
        frame[0] = (byte) flag;
        frame[1] = (byte) code;
        frame[2] = (byte) length;
        if (length > 0) {
            System.arraycopy(payload, 0, frame, HEADER_LENGTH, length);
        }
        return frame;
    }

    public static byte[] encode(int upgradeCommand, byte[] data) {
        byte[] frame = new byte[2 + data.length];
        frame[0] = (byte) upgradeCommand;
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        return frame;
    }

    /**
     * The payload of a parameter reply: everything after its 3-byte header.
     */
    public static byte[] encode(byte[] reply) {
        return Arrays.copyOfRange(reply, HEADER_LENGTH, reply.length);
    }

    /**
     * true is 1, false is 0.
     */
    public static byte encode(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    public static byte[] encode(byte value) {
        return new byte[]{value};
    }
}
