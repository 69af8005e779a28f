package com.quariria.customer.util;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

/**
 * @description: 加密
 */
public class EncryptUtil {

    private static final String POST_KEY_SUFFIX = "24_BYTES";
    private static final String POST_URL = "PLACEHOLDER_KEY_";

    // 明文不足16位时以随机数字补齐
    public static String encrypt(String key, String str) {
        byte[] body = (POST_URL + POST_KEY_SUFFIX).getBytes();
        if (key != null) {
            body = key.getBytes();
        }
        Random random = new SecureRandom();
        while (str.length() < 16) {
            str += random.nextInt(10) + "";
        }

        byte[] add = new byte[0];
        try {
            add = TripleDesUtil.encryptEcb(body, str.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(add, Base64.DEFAULT);
    }
}
