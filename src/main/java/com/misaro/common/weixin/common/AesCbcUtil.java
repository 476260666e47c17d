/*
 * Decodes the Base64 ciphertext, key and IV, then decrypts with AES in CBC mode. Every failure
 * becomes null, so callers test for null instead of catching an exception.
 */
package com.misaro.common.weixin.common;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC解密（PKCS#7填充，即Java的PKCS5Padding）
 */
public class AesCbcUtil {

	/**
	 * @param data 密文，Base64
	 * @param key 密钥，Base64
	 * @param iv 偏移量，Base64
	 * @param encoding 明文编码
	 * @return 明文，解不开时为null
	 */
	public static String decrypt(String data, String key, String iv, String encoding) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The decoded key length picks the AES key size, and the IV must decode to 16 bytes,
			// one AES block. Any other length throws here and ends in the null return.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
					new IvParameterSpec(Base64.getDecoder().decode(iv)));
			return new String(cipher.doFinal(Base64.getDecoder().decode(data)), encoding);
		} catch (Exception e) {
			return null;
		}
	}
}
