/*
 * Computes the MD5 of a string's UTF-8 bytes and returns it as 32 lowercase hex characters through
 * EncryptUtils.toHex.
 */
package com.duowan.udb.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * 字符串UTF-8编码后的MD5值，小写十六进制
	 */
	public static String getMD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return EncryptUtils.toHex(digest);
	}
}
