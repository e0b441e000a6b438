/*
 * Writes the oauth content, AES-encrypted with udbseckey, to the "oauthCookie" cookie after the
 * base class's run.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.codec.AESHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***
 * 基于AES加密的oauth Cookie生成器
 * 
 * @see HttpServletRequest
 * @see HttpServletResponse
 */
public class CookienForOauthByAES extends AbstractCookienForOauth {

	public CookienForOauthByAES(HttpServletRequest request,
			HttpServletResponse response, String udbseckey) {
		super(request, response, udbseckey);
	}

	@Override
	public void run(boolean isUseHTTPOnly) {
		// The base run happens first; the encrypted oauth cookie is set afterwards.
		super.run(isUseHTTPOnly);
		setGACookie(CookieNameInBrowser.oauthCookieByAES,
				AESHelper.encrypt(getOauthCookie(), udbseckey),isUseHTTPOnly);
	}
	
	protected String getOauthCookie() {
		// A null username is written as "*", which the reader treats as discarded.
		String tUname = (this.username == null ? CookieNameInBrowser.cookieValDiscard
				: this.username);
		return getOauthContent(tUname, appid, acctoken, tokensecret, yyuid,lgnSecLevel,ip,timestamp,mac,extinfo,isRemMe);
	}

}
