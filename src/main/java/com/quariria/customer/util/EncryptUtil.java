/*
 * Encrypts a text by passing it to TripleDesUtil.encryptEcb and returns the result Base64-encoded.
 * A text shorter than 16 characters is first padded with random digits, and the built-in key is
 * used when the caller gives none.
 */
package com.quariria.customer.util;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

/**
 * @description: 加密
 */
public class EncryptUtil {

    private static final String DEFAULT_KEY_SUFFIX = "24_BYTES";
    private static final String DEFAULT_KEY_PREFIX = "PLACEHOLDER_KEY_";

    // 明文不足16位时以随机数字补齐
    public static String encrypt(String key, String plainText) {
        // The built-in key applies only when key is null; either key is turned into bytes with the
        // platform default charset.
        byte[] keyBytes = (DEFAULT_KEY_PREFIX + DEFAULT_KEY_SUFFIX).getBytes();
        if (key != null) {
            keyBytes = key.getBytes();
        }
        Random random = new SecureRandom();
        // Example: "1234" gets 12 random digits, giving 16 characters, so the same short input
        // encrypts differently on each call. Texts of 16 or more characters are left as they are,
        // and a null text throws here.
        while (plainText.length() < 16) {
            plainText += random.nextInt(10) + "";
        }

        byte[] encrypted = new byte[0];
        try {
            encrypted = TripleDesUtil.encryptEcb(keyBytes, plainText.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT inserts line breaks, including one at the end, so callers may need to
        // trim the result.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }
}
