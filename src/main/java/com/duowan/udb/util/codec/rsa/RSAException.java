/*
 * Checked exception for RSA failures that takes its message from the wrapped cause, so the cause
 * must not be null.
 */
package com.duowan.udb.util.codec.rsa;

public class RSAException extends Exception {

	public RSAException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
