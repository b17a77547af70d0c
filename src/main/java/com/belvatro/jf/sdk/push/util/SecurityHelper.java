/*
 * Wraps JCA ciphers in two forms: RSA public-key encryption of text into Base64, and symmetric
 * encryption or decryption of byte arrays with a caller-chosen algorithm, transformation, key and
 * IV. Every method catches its failures, logs them through PushLog and returns a sentinel instead
 * of throwing. RSA returns an empty string and the byte-array methods return null.
 */
package com.belvatro.jf.sdk.push.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密类
 */
public class SecurityHelper {
	private static final String TAG = SecurityHelper.class.getSimpleName();

	/**
	 * 用Base64编码的RSA公钥（X.509）加密文本，返回Base64编码的密文
	 */
	public static String encryptRsaBase64(String publicKey, String data) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// The text is encoded as UTF-8 before encryption, and NO_WRAP keeps the Base64 result
			// on a single line.
			return Base64.encodeToString(cipher.doFinal(data.getBytes("utf-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			PushLog.exception(TAG + " encryptRsaBase64", e);
			return "";
		}
	}

	public static byte[] encrypt(String algorithm, String transformation, byte[] key, byte[] iv, byte[] data) {
		return doCipher(Cipher.ENCRYPT_MODE, algorithm, transformation, key, iv, data);
	}

	/**
	 * 解密失败时返回null
	 */
	public static byte[] decrypt(String algorithm, String transformation, byte[] key, byte[] iv, byte[] data) {
		return doCipher(Cipher.DECRYPT_MODE, algorithm, transformation, key, iv, data);
	}

	private static byte[] doCipher(int mode, String algorithm, String transformation, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			// The algorithm names the key type for SecretKeySpec, and the transformation selects
			// the cipher, mode and padding. A key or IV the cipher rejects makes init throw, so
			// the method returns null.
			cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			PushLog.exception(TAG + " cipher", e);
			return null;
		}
	}
}
