/*
 * Maps an entity's annotated fields onto fixed byte ranges of a packet by reflection: bytes2entity
 * reads them in, entity2bytes writes them out. Both walk getDeclaredFields, so only fields
 * declared on the entity's own class count, not inherited ones. Numbers pass through readValue and
 * writeValue as an unsigned big-endian value held in a long, and mask cuts bit fields out of it.
 */
package com.garvatec.convert;

import com.garvatec.convert.exception.FieldConvertException;
import com.garvatec.convert.exception.RkFieldException;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Fills an entity's @RkField fields from a packet and builds a packet from them. Field types:
 * byte[] (copied as is), int, byte and char (unsigned value of length bytes). The tree states no
 * byte order; big-endian (first byte most significant) is used both ways. Bit fields are cut out
 * of, and put into, that big-endian value.
 */
public class RkFieldConverter {

    public static <T> T bytes2entity(T entity, byte[] bytes)
            throws IllegalAccessException, RkFieldException, FieldConvertException {
        for (Field field : entity.getClass().getDeclaredFields()) {
            RkField rkField = field.getAnnotation(RkField.class);
            if (rkField == null) {
                continue;
            }
            int position = rkField.position();
            int length = rkField.length();
            // Checked before the type, so a null or short packet fails for any annotated field;
            // e.g. position 2 with length 2 needs at least 4 bytes.
            if (bytes == null || position + length > bytes.length) {
                throw new FieldConvertException(field.getName() + ": packet too short for bytes "
                        + position + ".." + (position + length - 1));
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type == byte[].class) {
                field.set(entity, Arrays.copyOfRange(bytes, position, position + length));
                continue;
            }
            long value = readValue(bytes, position, length);
            if (rkField.bitLength() > 0) {
                // e.g. a 1-byte value 0xA5 with bitPosition 4 and bitLength 4 gives (0xA5 >>> 4) &
                // 0xF = 0xA.
                value = (value >>> rkField.bitPosition()) & mask(rkField.bitLength());
            }
            if (type == int.class) {
                // The casts keep only the low bits: a 1-byte value 0xFF set into a byte field
                // reads back as -1.
                field.setInt(entity, (int) value);
            } else if (type == byte.class) {
                field.setByte(entity, (byte) value);
            } else if (type == char.class) {
                field.setChar(entity, (char) value);
            } else {
                throw new RkFieldException(field.getName() + ": unsupported type " + type.getName());
            }
        }
        return entity;
    }

    /**
     * The packet is as long as the farthest field reaches; bytes no field covers stay 0, and so
     * does a null byte[] field.
     */
    public static byte[] entity2bytes(Object entity)
            throws IllegalAccessException, RkFieldException, FieldConvertException {
        Field[] fields = entity.getClass().getDeclaredFields();
        int size = 0;
        for (Field field : fields) {
            RkField rkField = field.getAnnotation(RkField.class);
            if (rkField != null) {
                // The first pass sizes the buffer: fields at 0..1 and 4..5 give 6 bytes, with
                // bytes 2..3 left 0.
                size = Math.max(size, rkField.position() + rkField.length());
            }
        }
        byte[] bytes = new byte[size];
        for (Field field : fields) {
            RkField rkField = field.getAnnotation(RkField.class);
            if (rkField == null) {
                continue;
            }
            int position = rkField.position();
            int length = rkField.length();
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type == byte[].class) {
                byte[] value = (byte[]) field.get(entity);
                if (value != null) {
                    if (value.length > length) {
                        throw new FieldConvertException(field.getName() + ": " + value.length
                                + " bytes do not fit in " + length);
                    }
                    // A shorter array fills only the first bytes of its range; the rest stays 0.
                    System.arraycopy(value, 0, bytes, position, value.length);
                }
                continue;
            }
            long value;
            if (type == int.class) {
                value = field.getInt(entity) & 0xffffffffL;
            } else if (type == byte.class) {
                value = field.getByte(entity) & 0xffL;
            } else if (type == char.class) {
                value = field.getChar(entity);
            } else {
                throw new RkFieldException(field.getName() + ": unsupported type " + type.getName());
            }
            if (rkField.bitLength() > 0) {
                long fieldMask = mask(rkField.bitLength()) << rkField.bitPosition();
                // Reading the bytes already written keeps bits that earlier fields put in the same
                // range; only this field's bits are cleared and replaced. E.g. word 0x0A,
                // bitPosition 4, bitLength 4 and value 0x5 give 0x5A.
                long word = readValue(bytes, position, length) & ~fieldMask;
                value = word | ((value << rkField.bitPosition()) & fieldMask);
            }
            writeValue(bytes, position, length, value);
        }
        return bytes;
    }

    private static long readValue(byte[] bytes, int position, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            // Each byte shifts the total left by 8, so the first byte is most significant: 0x12,
            // 0x34 read as 0x1234.
            value = (value << 8) | (bytes[position + i] & 0xff);
        }
        return value;
    }

    private static void writeValue(byte[] bytes, int position, int length, long value) {
        // Fills from the last byte backwards, taking the low 8 bits each step; bits beyond length
        // bytes are dropped, so 0x1234 with length 1 writes 0x34.
        for (int i = length - 1; i >= 0; i--) {
            bytes[position + i] = (byte) value;
            value >>>= 8;
        }
    }

    private static long mask(int bitLength) {
        // e.g. bitLength 4 gives 0xF.
        return (1L << bitLength) - 1;
    }
}
