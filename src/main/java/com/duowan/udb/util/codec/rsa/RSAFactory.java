/*
 * Wraps one RSA key, private or public, loaded by one of two factory methods. It encrypts or
 * decrypts UTF-8 text of any length by splitting the bytes into PKCS#1 blocks. encode and decode
 * differ only in the block size they pass to doFinal. doFinal runs the same cipher over each block
 * and joins the outputs, and EncryptUtils supplies the hex form.
 */
package com.duowan.udb.util.codec.rsa;

import com.duowan.udb.util.EncryptUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA编解码：私钥为Base64的PKCS#8文本，公钥为Base64的X.509文本；按PKCS#1分块，密文为十六进制串
 */
public class RSAFactory {

	/**
	 * Holds either a private or a public key; keyBytes casts it to RSAKey, which both kinds
	 * implement.
	 */
	private final Key key;

	private RSAFactory(Key key) {
		this.key = key;
	}

	public static RSAFactory getRSAForPrivateKey(String privateKey) throws RSAException {
		try {
			// The text is trimmed first so surrounding whitespace or newlines do not break Base64
			// decoding. Invalid Base64 raises IllegalArgumentException, which is wrapped the same
			// way as key errors.
			return new RSAFactory(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey.trim()))));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new RSAException(e);
		}
	}

	public static RSAFactory getRSAForPublicKey(String publicKey) throws RSAException {
		try {
			return new RSAFactory(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim()))));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new RSAException(e);
		}
	}

	/** 加密，明文按 密钥字节数-11 分块 */
	public String encode(String text) throws RSAException {
		return EncryptUtils.toHex(doFinal(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), keyBytes() - 11));
	}

	/** 解密，密文按密钥字节数分块 */
	public String decode(String hex) throws RSAException {
		return new String(doFinal(Cipher.DECRYPT_MODE, EncryptUtils.fromHex(hex), keyBytes()), StandardCharsets.UTF_8);
	}

	private int keyBytes() {
		// Rounds the modulus bit length up to whole bytes; for example, 2048 bits give 256, so
		// encode blocks are 245 bytes and decode blocks are 256.
		return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	private byte[] doFinal(int mode, byte[] input, int blockSize) throws RSAException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Each block gets its own doFinal, and the cipher resets after each call, so one init
			// serves every block. For example, 300 bytes under a 2048-bit key make blocks of 245
			// and 55 bytes and produce 512 bytes of output. Empty input skips the loop and yields
			// an empty result.
			for (int offset = 0; offset < input.length; offset += blockSize) {
				byte[] block = cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset));
				out.write(block, 0, block.length);
			}
			return out.toByteArray();
		} catch (GeneralSecurityException e) {
			throw new RSAException(e);
		}
	}
}
