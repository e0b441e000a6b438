/*
 * Stand-in for the auth server's client package, which is not available: only the members this
 * library calls, written from its callers. Sends OAuth 1.0 HMAC-SHA1 signed requests through net.oauth.
 */
package com.duowan.universal.login.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.client.OAuthClient;
import net.oauth.client.URLConnectionClient;

public class ClientHelper {

	/**
	 * Signed POST: consumer key appid, consumer secret appkey, and the access token when one is
	 * given. The answer keeps its body text, so both its form parameters and its body can be read.
	 */
	public static OAuthMessage post(String appid, String appkey, String token, String tokenSecret, String url,
			List<OAuth.Parameter> parameters) throws IOException, OAuthException, URISyntaxException {
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, appid, appkey, null));
		accessor.accessToken = token;
		accessor.tokenSecret = tokenSecret;
		OAuthMessage response = new OAuthClient(new URLConnectionClient()).invoke(accessor, OAuthMessage.POST, url, parameters);
		String body = response.readBodyAsString();
		return new OAuthMessage(OAuthMessage.POST, url, OAuth.decodeForm(body),
				new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}
}
