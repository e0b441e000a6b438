/*
 * Collects cookie data and, on run, hands it to either the AES or the RSA generator, chosen by
 * cookieEncryptType. It copies its own and inherited fields into that generator, runs it, then
 * deletes the other variant's oauth cookie if the request carried one, so only the freshly written
 * variant remains. The extra setters must be called before run, because their values are copied at
 * run time.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.CookieUtils;
import com.duowan.udb.util.string.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 构造oauth cookie 生成器
 */
public class CookienForOauth extends AbstractCookienForOauth {

	public CookienForOauth(HttpServletRequest request,
			HttpServletResponse response, String udbseckey,CookieEncryptType cookieEncryptType) {
		super(request, response, udbseckey);
		// A null type is allowed here; run then takes the AES branch.
		this.cookieEncryptType=cookieEncryptType;
	}
	
	@Override
	public void setOauthCookie(String username, String appid,
			String accesstoken, String tokensecret, String yyuid) {
		// Delegates to the inherited six-argument overload, passing false as the last argument.
		this.setOauthCookie(username, appid, accesstoken, tokensecret, yyuid, false);
	}
	
	@Override
	public void run(boolean isUseHTTPOnly) {
		// Any value other than RSA, including null, selects AES.
		if(CookieEncryptType.RSA == this.cookieEncryptType){
			invokeRunCookienForOauthByRSA(isUseHTTPOnly);
		}else{
			invokeRunCookienForOauthByAES(isUseHTTPOnly);
		}
		
	}
	
	@Override
	protected String getOauthCookie() {
		// run delegates to a dedicated generator and never builds the content here, so this method
		// always throws.
		throw new RuntimeException("ivoked by run mehtod,needn't impliment[com.duowan.udb.auth.CookienForOauth#getOauthCookie]");
	}
	
	protected String lgnSecLevel = "";
	protected String ip= "";
	protected String timestamp= "";
	protected String mac= "";
	protected String extinfo= "";
	protected String isRemMe = "";
	/**
	 * Lifetime in days; it is passed as-is for the oauth cookie and converted to seconds for the
	 * account-info cookies.
	 */
	protected int cookieAliveDay = 0;
	protected CookieEncryptType cookieEncryptType = null;
	
	public void setCookieEncryptType(CookieEncryptType cookieEncryptType) {
		this.cookieEncryptType = cookieEncryptType;
	}
	public void setLgnSecLevel(String lgnSecLevel) {
		this.lgnSecLevel = lgnSecLevel;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setExtinfo(String extinfo) {
		this.extinfo = extinfo;
	}
	public void setIsRemMe(String isRemMe) {
		this.isRemMe = isRemMe;
	}
	public void setCookieAliveDay(int cookieAliveDay){
		this.cookieAliveDay = cookieAliveDay;
	}
	
	private void invokeRunCookienForOauthByAES(boolean isUseHTTPOnly) {
		CookienForOauthByAES aesMode = new CookienForOauthByAES(
				this.request, this.response, this.udbseckey);
		aesMode.setOauthCookie(this.username, this.appid, this.acctoken,
				this.tokensecret, this.yyuid);
		aesMode.setLgnAcctinfoCookie(this.udb_l, this.udb_n);
		aesMode.setCredit(this.udb_c);
		aesMode.setLgnSecLevel(this.lgnSecLevel);
		aesMode.setIp(this.ip);
		aesMode.setTimestamp(this.timestamp);
		aesMode.setMac(this.mac);
		aesMode.setExtinfo(this.extinfo);
		aesMode.setIsRemMe(this.isRemMe);
		aesMode.setOauthCookieAliveDay(this.cookieAliveDay);
		// Days are converted to seconds: 7 days gives 7*60*60*24 = 604800.
		aesMode.setLgnAcctInfoCookieAlive(this.cookieAliveDay*60*60*24);
		aesMode.run(isUseHTTPOnly);
		
		// Removes a leftover RSA cookie, if the request has one, after the AES cookie is written.
		String delTarget = CookieUtils.getCookie(CookieNameInBrowser.oauthCookieByRSA, request);
		if(StringUtil.isNotEmpty(delTarget)){
			CookieUtils.deleteCookie(CookieNameInBrowser.oauthCookieByRSA, request, response);
		}
		
	}
	private void invokeRunCookienForOauthByRSA(boolean isUseHTTPOnly) {
		CookienForOauthByRSA rsaMode = new CookienForOauthByRSA(this.request, this.response,
				this.udbseckey);
		rsaMode.setOauthCookie(this.username, this.appid, this.acctoken,
				this.tokensecret, this.yyuid);
		rsaMode.setLgnAcctinfoCookie(this.udb_l, this.udb_n);
		rsaMode.setCredit(this.udb_c);
		rsaMode.setLgnSecLevel(this.lgnSecLevel);
		rsaMode.setIp(this.ip);
		rsaMode.setTimestamp(this.timestamp);
		rsaMode.setMac(this.mac);
		rsaMode.setExtinfo(this.extinfo);
		rsaMode.setIsRemMe(this.isRemMe);
		rsaMode.setOauthCookieAliveDay(this.cookieAliveDay);
		rsaMode.setLgnAcctInfoCookieAlive(this.cookieAliveDay*60*60*24);
		rsaMode.run(isUseHTTPOnly);
		
		// Mirrors the AES path by removing any leftover AES cookie after the RSA cookie is
		// written.
		String delTarget = CookieUtils.getCookie(CookieNameInBrowser.oauthCookieByAES, request);
		if(StringUtil.isNotEmpty(delTarget)){
			CookieUtils.deleteCookie(CookieNameInBrowser.oauthCookieByAES, request, response);
		}
	}
}
