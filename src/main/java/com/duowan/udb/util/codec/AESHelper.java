/*
 * Encrypts and decrypts text with AES in ECB mode, producing and reading hex strings. Both
 * directions build their cipher from the same key text through cipher().
 */
package com.duowan.udb.util.codec;

import com.duowan.udb.util.EncryptUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密：128位密钥取自密钥文本的MD5，密文为十六进制串（可直接放入cookie）
 */
public class AESHelper {

	/**
	 * Checked failures are wrapped in IllegalStateException, so encrypt declares no exceptions.
	 */
	public static String encrypt(String text, String key) {
		try {
			return EncryptUtils.toHex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 密钥不对时抛出异常 */
	public static String decrypt(String hex, String key) throws GeneralSecurityException {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(EncryptUtils.fromHex(hex)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		// An MD5 digest is always 16 bytes, so any key text yields an AES-128 key.
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		// PKCS5 padding rounds up to whole 16-byte blocks; for example, 20 bytes of text give 32
		// bytes, which is 64 hex characters.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "AES"));
		return cipher;
	}
}
