/*
 * Wraps an RSA public key built from a hex modulus and a hex exponent, and uses that key in both
 * directions. encrypt turns UTF-8 text into hex ciphertext. decrypt turns hex from the other side
 * back into text. Both go through doFinal, which runs a single PKCS#1 block without splitting the
 * input. Plaintext is therefore limited to the modulus length minus 11 bytes.
 */
package com.duowan.udb.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * UDB的RSA公钥工具：模数与公钥指数均为十六进制串，密文以十六进制表示
 */
public class RSAUtil {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * Set once in the constructor and only read afterwards.
	 */
	private PublicKey publicKey;

	public RSAUtil(String modulus, String publicExponent) throws InvalidKeySpecException {
		try {
			// Both values are parsed in base 16; for example, exponent 10001 gives 65537.
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(publicExponent, 16));
			publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
			// A missing RSA algorithm is rethrown as the declared key-spec exception, so callers
			// handle a single checked type here.
			throw new InvalidKeySpecException(e);
		}
	}

	/**
	 * 用公钥加密，返回十六进制密文
	 */
	public String encrypt(String text) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException, ShortBufferException, UnsupportedEncodingException {
		return EncryptUtils.toHex(doFinal(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8")));
	}

	/**
	 * 用公钥解密服务端以私钥加密的十六进制密文
	 */
	public String decrypt(String hex) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException, ShortBufferException, UnsupportedEncodingException {
		return new String(doFinal(Cipher.DECRYPT_MODE, EncryptUtils.fromHex(hex)), "UTF-8");
	}

	private byte[] doFinal(int mode, byte[] input) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException, ShortBufferException {
		// A new Cipher is created on each call, because Cipher instances keep state and must not
		// be shared between threads.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, publicKey);
		return cipher.doFinal(input);
	}
}
