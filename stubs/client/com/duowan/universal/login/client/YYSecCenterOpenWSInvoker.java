/*
 * Stand-in for the auth server's client package, which is not available: only the members this
 * library calls, written from its callers.
 */
package com.duowan.universal.login.client;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuth;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

public class YYSecCenterOpenWSInvoker {

	public static final String VALID_ACCESSTOKEN_URL = "https://auth.example/message/oauth/validAccessToken.do";
	public static final String VALID_ACCESSTOKEN_URL_BAK = "https://auth-bak.example/message/oauth/validAccessToken.do";

	/** Asks the auth server, in a request signed with the access token, whether the token belongs to yyuid. */
	public static boolean validAccessTokenByYyuid(String appid, String appkey, String accesstoken, String tokensecret,
			String yyuid) throws IOException, OAuthException, URISyntaxException {
		String url = ReqHostManager.getInstance().isMasterHost() ? VALID_ACCESSTOKEN_URL : VALID_ACCESSTOKEN_URL_BAK;
		OAuthMessage resp = ClientHelper.post(appid, appkey, accesstoken, tokensecret, url, OAuth.newList("yyuid", yyuid));
		return "true".equalsIgnoreCase(ResponseUtil.getResponseBody(resp).trim());
	}

	public static class ResponseUtil {

		public static String getResponseBody(OAuthMessage message) throws IOException {
			return message.readBodyAsString();
		}
	}
}
