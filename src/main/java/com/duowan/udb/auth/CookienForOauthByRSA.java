/*
 * Writes the oauth content to the "udb_oar" cookie, encoded with an RSA private key built from
 * udbseckey, after the base class's run.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.codec.rsa.RSAException;
import com.duowan.udb.util.codec.rsa.RSAFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 基于RSA加密的oauth Cookie生成器
 */
public class CookienForOauthByRSA extends AbstractCookienForOauth{

	public CookienForOauthByRSA(HttpServletRequest request,
			HttpServletResponse response, String udbseckey) {
		super(request, response, udbseckey);
	}

	@Override
	public void run(boolean isUseHTTPOnly) {
		super.run(isUseHTTPOnly);
		try {
			setGACookie(CookieNameInBrowser.oauthCookieByRSA, RSAFactory
					.getRSAForPrivateKey(udbseckey).encode(getOauthCookie()),isUseHTTPOnly);
		} catch (RSAException e) {
			// An RSAException is rethrown unchecked with only its message, dropping its stack
			// trace.
			throw new RuntimeException(e.getMessage());
		}
	}

	protected String getOauthCookie() {
		// A null username is stored as "*", the same discard marker the AES variant uses.
		String tUname = (this.username == null ? CookieNameInBrowser.cookieValDiscard
				: this.username);
		return getOauthContent(tUname, appid, acctoken, tokensecret, yyuid,lgnSecLevel,ip,timestamp,mac,extinfo,isRemMe);
	}

}
