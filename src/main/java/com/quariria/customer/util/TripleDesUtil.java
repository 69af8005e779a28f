/*
 * Encrypts and decrypts byte arrays with Triple DES. ECB mode runs without padding, and CBC mode
 * uses PKCS5 padding and a caller-supplied IV. Each method builds its key from the raw bytes
 * through DESedeKeySpec and a SecretKeyFactory and then creates a new Cipher, so calls share no
 * state. Each mode's encrypt and decrypt methods must be paired with the same key, and for CBC
 * with the same IV.
 */
package com.quariria.customer.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES加密与解密；
 */
public class TripleDesUtil {

    /**
     * 通过3DES算法加密data；家族：DESede，算法/模式/填充：DESede/ECB/NoPadding
     *
     * @param keyBytes 密钥
     * @param data    待加密数据；
     * @return 返回加密后的数据
     * @throws Exception
     */
    public static byte[] encryptEcb(byte[] keyBytes, byte[] data) throws Exception {
        // 从原始密钥数据创建一个DESedeKeySpec对象
        final DESedeKeySpec desKeySpec = new DESedeKeySpec(keyBytes);
        // 生成密钥
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        // DESedeKeySpec needs at least 24 key bytes and uses the first 24. Fewer bytes cause an
        // InvalidKeyException.
        final SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        /*
         * 初始化Cipher对象，设置为加密模式；
         */
        final Cipher cipher = Cipher.getInstance("desede/ECB/NoPadding");
        // With NoPadding, data must be a multiple of 8 bytes long or doFinal throws
        // IllegalBlockSizeException. The output is the same length as the input.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        /*
         * 完成加密
         */
        return cipher.doFinal(data);
    }

    /**
     * 通过3DES算法解密data；家族：DESede，算法/模式/填充：DESede/ECB/NoPadding
     *
     * @param keyBytes 密钥
     * @param data    待解密数据；
     * @return 返回解密后的数据
     * @throws Exception
     */
    public static byte[] decryptEcb(byte[] keyBytes, byte[] data) throws Exception {
        // 从原始密钥数据创建一个DESedeKeySpec对象
        final DESedeKeySpec desKeySpec = new DESedeKeySpec(keyBytes);
        // 生成密钥
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        final SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        /*
         * 初始化Cipher对象，设置为解密模式；
         */
        final Cipher cipher = Cipher.getInstance("desede/ECB/NoPadding");
        // The key is derived as in encryptEcb, so data encrypted there decrypts here with the same
        // keyBytes.
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        /*
         * 完成解密
         */
        return cipher.doFinal(data);
    }

    /**
     * 通过3DES算法加密数据；家族：DESede，算法/模式/填充：DESede/CBC/PKCS5Padding
     *
     * @param keyBytes 密钥
     * @param mac     初始向量IV；
     * @param data   待加密数据；
     * @return 返回加密后的数据；
     */
    public static byte[] encryptCbc(byte[] keyBytes, byte[] mac, byte[] data) throws Exception{
        final DESedeKeySpec desKeySpec = new DESedeKeySpec(keyBytes);
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        final SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

        final Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        //使用CBC模式，需要一个向量IV
        final IvParameterSpec iv = new IvParameterSpec(mac);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        // PKCS5 padding always adds 1 to 8 bytes, so 10 bytes of data encrypt to 16 and 16 bytes
        // encrypt to 24.
        return cipher.doFinal(data);
    }

    /**
     * 通过3DES算法解密数据；家族：DESede，算法/模式/填充：DESede/CBC/PKCS5Padding
     *
     * @param keyBytes 密钥
     * @param mac     初始向量IV
     * @param data    待解密数据；
     * @return 返回解密后的数据；
     */
    public static byte[] decryptCbc(byte[] keyBytes, byte[] mac, byte[] data) throws Exception{
        final DESedeKeySpec desKeySpec = new DESedeKeySpec(keyBytes);
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        final SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

        final Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        //使用CBC模式，需要一个向量IV
        final IvParameterSpec iv = new IvParameterSpec(mac);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        // doFinal strips the padding. A mismatched key, IV or data usually makes it throw
        // BadPaddingException.
        return cipher.doFinal(data);
    }

}
