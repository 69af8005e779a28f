/*
 * Turns an authorization code string into raw bytes, in one of two ways. A 24- or 25-character
 * code is Base64-decoded as is. A code of exactly 128 hex digits is converted to 64 bytes,
 * RSA-decrypted with a private key, and the decrypted text is then Base64-decoded. The private key
 * is assembled by buildKeyText from eleven Base64 constants and parsed as PKCS#8 by
 * parsePrivateKey. It is built once and cached in a volatile field through getPrivateKey's
 * double-checked locking, and every failure on the encrypted path surfaces as
 * IllegalAuthCodeError.
 */
package com.garvatec.ble;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AuthCodeDecoder {
	/**
	 * Each keyPart constant is Base64 text that buildKeyText decodes and then cuts down to fixed
	 * character ranges, so any change to these strings or to those offsets changes the assembled
	 * key or makes substring throw.
	 */
	private static final String keyPartA = "TUlJQlZRSUJBREFOQmdrcWg0cmZp";
	private static final String keyPartB = "dHFraUc5dzBCQVFFRkFBU0NBVDh3Z2dFN0FnRUFBa0VBeWRpeENVdzhYV3ltR2VWdDV3aQ==";
	private static final String keyPartC = "Znl1Qk5LODVjcW1DcktOZHVnUG8wRFV2d2kwT1VHV20zSEtwbHQ=";
	private static final String keyPartD = "S1QrYTdpZkxIMmR5VDRmSHFxcW5EYXpqcXJjd05yU2srdm8wb2Qw";
	private static final String keyPartE = "eHdjdTMzL3l3SURBUUFCQWtCTEd5";
	private static final String keyPartF = "aDA3enNmQUVpbUppcDB1djJ5Kzc3aENkV2xDTi9kVVgwaXFkTkNxNVc3Y2J1RXIwZA==";
	private static final String keyPartG = "WUN5RDNwRkd4c1dUNThRR2pIRzB3OGl1c1czRFJqdDFkSFppWVYrUkFpRUEvOGNSSHh1Rm4yMURnYXI4Y0ZuakZvYzE5MjAx";
	private static final String keyPartH = "WmtqSHFlY0lHL1M5bWFVeWhUOU02cHkwQ0lRREtCWjdHdW93Yk45ZHcya0o4NGVXakwzVEpqZFJncVM4blNPS1RFb3FBS21k";
	private static final String keyPartI = "MXdJaEFNTnl1enVla2xaQzZsbkhoVkFLbzRKYmd5T3ovSGREUGdsWTAxdGVBcUlrQkdiMWhWQWlCaG9ZV3lGTVZSQWhPag==";
	private static final String keyPartJ = "ZGtVbi9sYlRjdWxKK2RZU0ZrajJ2aHBHNDhlVHRPNUQwUUloQUphbCtkMjNBN2RKZklwZVQ4ellHMVNtQ3NjUEV3ZDZlcmRWSg==";
	private static final String keyPartK = "ZFlTRmtqMmp2ZUVpdkdEMFFJaEFKYWxHMTBSU1J6bnhRZHJkMjNBN2RKZkZpbG5KaFZoZmlDc2NQRXdkNg==";

	/**
	 * Volatile is what makes the unsynchronized first check in getPrivateKey see a fully built key
	 * published by another thread.
	 */
	private static volatile RSAPrivateKey cachedPrivateKey = null;

	/**
	 * If building or parsing throws, the exception propagates and the cache stays null, so the
	 * next call tries again from scratch.
	 */
	private static RSAPrivateKey getPrivateKey() throws Exception {
		if (cachedPrivateKey == null) {
			synchronized (AuthCodeDecoder.class) {
				if (cachedPrivateKey == null) { // 这里需要重新判空一下，因为别人可能在同步块之外已经创建了
					cachedPrivateKey = parsePrivateKey(buildKeyText());
				}
			}
		}
		return cachedPrivateKey;
	}

	/**
	 * Decodes each part and keeps fixed substrings, where substring(a, b) keeps b - a characters:
	 * part A keeps its first 17, part B keeps 47 starting at index 2, and part K keeps the 12 at
	 * indices 23 to 34.
	 */
	private static String buildKeyText() {
		String keyTextPartA = new String(Base64.decode(keyPartA,
				Base64.DEFAULT)).substring(0, 17);
		String keyTextPartB = new String(Base64.decode(keyPartB,
				Base64.DEFAULT)).substring(2, 49);
		String keyTextPartC = new String(Base64.decode(keyPartC,
				Base64.DEFAULT));
		// Keeps indices 3 to 18 and 21 to 34 (16 + 14 = 30 characters), dropping the first three,
		// the two at 19 and 20, and everything from 35 on.
		keyTextPartC = keyTextPartC.substring(3, 19) + keyTextPartC.substring(21, 35);

		String keyTextPartD = new String(Base64.decode(keyPartD,
				Base64.DEFAULT)).substring(0, 34);
		String keyTextPartE = new String(Base64.decode(keyPartE,
				Base64.DEFAULT)).substring(3, 21);

		String keyTextPartF = new String(Base64.decode(keyPartF,
				Base64.DEFAULT));
		keyTextPartF = keyTextPartF.substring(0, 23) + keyTextPartF.substring(26, 49);

		String keyTextPartG = new String(Base64.decode(keyPartG,
				Base64.DEFAULT));
		// Keeps 22 + 25 + 17 = 64 characters, skipping indices 22 to 25 and 51 to 54.
		keyTextPartG = keyTextPartG.substring(0, 22) + keyTextPartG.substring(26, 51) + keyTextPartG.substring(55, 72);
		
		String keyTextPartH = new String(Base64.decode(keyPartH,
				Base64.DEFAULT));
		keyTextPartH = keyTextPartH.substring(0, 1) + keyTextPartH.substring(6, 46) + keyTextPartH.substring(49, 72);

		String keyTextPartI = new String(Base64.decode(keyPartI,
				Base64.DEFAULT));
		keyTextPartI = keyTextPartI.substring(0, 11) + keyTextPartI.substring(14, 46) + keyTextPartI.substring(49, 70);

		String keyTextPartJ = new String(Base64.decode(keyPartJ,
				Base64.DEFAULT)).substring(4, 68);
		String keyTextPartK = new String(Base64.decode(keyPartK,
				Base64.DEFAULT)).substring(23, 35);
		// The '\r' characters between segments are part of the text handed to the Base64 decode in
		// parsePrivateKey.
		String keyText = keyTextPartA + keyTextPartB + '\r' + keyTextPartC
				+ keyTextPartD + '\r' + keyTextPartE + keyTextPartF + '\r'
				+ keyTextPartG + '\r' + keyTextPartH + '\r' + keyTextPartI
				+ '\r' + keyTextPartJ + '\r' + keyTextPartK;
		return keyText;
	}



	/**
	 * The length test runs first, so a 24- or 25-character code is never checked as hex, and a
	 * null code fails with NullPointerException at length().
	 */
	public static byte[] decodeAuthCode(String authCode)
			throws IllegalAuthCodeError {
		if (authCode.length() == 24 || authCode.length() == 25) { // 如果是明文Base64鉴权码
			return Base64.decode(authCode, Base64.DEFAULT);
		}
		// matches() needs the whole string to be exactly 128 hex digits of either case, which
		// HexUtil turns into 64 bytes.
		if (authCode.matches("^[0-9a-fA-F]{128}$")) {
			byte[] encryptedAuthCode;
			try {
				encryptedAuthCode = HexUtil.hexToBytes(authCode);
				byte[] decryptedBytes = decryptWithKey(getPrivateKey(),
						encryptedAuthCode);
				// The decrypted bytes are themselves Base64 text, turned into a String with the
				// platform default charset and then decoded.
				return Base64.decode(new String(decryptedBytes),
						Base64.DEFAULT);
			} catch (Exception e) {
				// Every exception on this path, including a failure to build or parse the key,
				// collapses into the same error message.
				e.printStackTrace();
				throw new IllegalAuthCodeError("鉴权码解密失败");
			}
		} else {
			throw new IllegalAuthCodeError("非法的鉴权码");
		}
	}

	/**
	 * NoSuchAlgorithmException, InvalidKeySpecException and NullPointerException become plain
	 * Exceptions with messages; anything else, such as a Base64 decoding failure, propagates
	 * unchanged.
	 */
	private static RSAPrivateKey parsePrivateKey(String keyText)
			throws Exception {
		try {
			byte[] buffer = Base64.decode(keyText, Base64.DEFAULT);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
		} catch (NoSuchAlgorithmException e) {
			throw new Exception("无此算法");
		} catch (InvalidKeySpecException e) {
			throw new Exception("私钥非法");
		} catch (NullPointerException e) {
			throw new Exception("私钥数据为空");
		}
	}

	private static byte[] decryptWithKey(RSAPrivateKey rsaPrivateKey,
			byte[] encryptedData) throws Exception {
		if (rsaPrivateKey == null) {
			throw new Exception("解密私钥为空, 请设置");
		}
		Cipher cipher = null;
		// The bare "RSA" transformation leaves mode and padding to the provider's defaults, and
		// each call builds a fresh Bouncy Castle provider instance.
		try {
			// 使用Bouncy Castle提供的RSA
			cipher = Cipher.getInstance("RSA", new org.bouncycastle.jce.provider.BouncyCastleProvider());
			cipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey); // 初始化Cipher，完成解密工作

			return cipher.doFinal(encryptedData);
		} catch (NoSuchAlgorithmException e) {
			throw new Exception("无此解密算法");
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			throw new Exception("解密私钥非法,请检查");
		} catch (IllegalBlockSizeException e) {
			throw new Exception("密文长度非法");
		} catch (BadPaddingException e) {
			throw new Exception("密文数据已损坏");
		}
	}

}
