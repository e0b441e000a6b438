/*
 * Stand-in for the auth server's client package, which is not available: only the members this
 * library calls.
 */
package com.duowan.universal.login.client;

public class OAuthClientException extends RuntimeException {

	public OAuthClientException(String message) {
		super(message);
	}

	public OAuthClientException(Throwable cause) {
		super(cause);
	}
}
