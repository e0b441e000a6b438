/*
 * Provides hex and SHA-1 helpers: getSHA1 hashes UTF-8 bytes and renders them through toHex, and
 * fromHex reverses toHex for ciphertext held as text.
 */
package com.duowan.udb.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtils {

	/** UTF-8字节的SHA-1，小写十六进制 */
	public static String getSHA1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			return toHex(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF stops negative bytes from sign-extending, so byte -1 prints as ff;
			// %02x pads, so 10 prints as 0a.
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	public static byte[] fromHex(String hex) {
		// Integer division halves the length, so a trailing odd character is ignored; for example,
		// abc gives one byte.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
