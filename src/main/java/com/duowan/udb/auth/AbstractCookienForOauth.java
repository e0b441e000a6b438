/*
 * Collects a user's login data and writes it to the HTTP response as cookies through CookieUtils.
 * Callers first fill the fields with setOauthCookie, setLgnAcctinfoCookie, setCredit and the
 * alive-time setters, then call run. run deletes the old udb_l, udb_n and udb_c cookies and writes
 * yyuid. When a username is set, it also writes username and two SHA-1 cookies keyed with
 * udbseckey, followed by udb_l, udb_n and udb_c when they are present. Subclasses supply
 * getOauthCookie, and getOauthContent joins fields into a colon-separated token.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.CookieUtils;
import com.duowan.udb.util.EncryptUtils;
import com.duowan.udb.util.string.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *@file: com.duowan.udb.auth.AbstractCookienForOauth.java
 */
public abstract class AbstractCookienForOauth {
	protected String appid;
	protected String username;//小写，URL编码
	protected String yyuid;
	protected String acctoken;//accesstoken
	protected String tokensecret;//tokensecret
	protected String udb_l;
	protected String udb_n;
	protected String udb_c;//udb_c

	/**
	 * Encryption tags with indexes -1, 1 and 2. The setters change the shared enum constant for
	 * every user of it.
	 */
	public enum CookieEncryptType {
		UNDEFINED("UNDEFINED", -1),
		AES("AES", 1),
		RSA("RSA", 2);

		private String name;
		private int index;
		private CookieEncryptType(String name, int index) {
			this.name = name;
			this.index = index;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}

	}

	/**
	 * These fields default to empty strings rather than null; run does not read any of them.
	 */
	protected String lgnSecLevel = "";
	protected String ip = "";
	protected String timestamp = "";
	protected String mac = "";
	protected String extinfo = "";
	protected String isRemMe = "";

	//通用cookie 存活时间（单位：秒）
	protected int generalCookieAliveDay = DEFAULT_GA_CK_ALIVE_DAY;
	//多用户登录时的多余cookie过期时间（单位：秒）
	protected int oauthyyCookieAlive = DEFAULT_OAUTHYY_ALIVE;

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected String udbseckey;

	/**
	 * -1 is passed to CookieUtils as the max age whenever no positive lifetime has been set.
	 */
	public static final int DEFAULT_GA_CK_ALIVE_DAY = -1;//默认通用cookie 时效
	public static final int DEFAULT_OAUTHYY_ALIVE = -1;//默认多用户登录cookie 时效(单位:秒)

	public static final String TOKEN_SEPARATOR = ":";

	/**
	 * A null or empty key is rejected here, because run derives the password and osinfo cookies
	 * from it.
	 */
	public AbstractCookienForOauth(HttpServletRequest request, HttpServletResponse response, String udbseckey) {
		if(StringUtil.isEmpty(udbseckey)){
			throw new RuntimeException("Error:udbsecky is null in CookienForOauth(HttpServletRequest,HttpServletResponse,String)");
		}
		this.request = request;
		this.response = response;
		this.udbseckey = udbseckey;
	}

	public void setOauthCookie(String username, String appid, String accesstoken, String tokensecret, String yyuid) {
		// Delegates with URL-encoding of the username turned on.
		setOauthCookie(username, appid,accesstoken, tokensecret, yyuid, true);
	}

	/**
	 * 
	 * @category 设置oauthck
	 * @param username
	 *            用户名
	 * @param appid
	 *            para1 来自与yy开放平台的appid
	 * @param accesstoken
	 *            para2 来自与yy开放平台的accesstoken
	 * @param tokensecret
	 *            para3 来自与yy开放平台的tokensecret
	 * @param yyuid
	 *            para4 yyuid
	 */
	protected void setOauthCookie(String username, String appid, String accesstoken, String tokensecret, String yyuid, boolean isEncoderUsername){
		// The token fields are stored even when username is empty. In that case username becomes
		// null and run skips the username, password and osinfo cookies.
		this.appid = appid;
		this.yyuid = yyuid;
		this.acctoken = accesstoken;
		this.tokensecret = tokensecret;

		if (StringUtil.isEmpty(username)) {
			this.username = null;
			return;
		}
		// The username is lowercased before encoding, so "Demo User" becomes "demo+user"
		// (URLEncoder turns a space into +).
		username = username.toLowerCase();
		if (isEncoderUsername) {
			try {
				// UTF-8 is a standard charset on every Java platform, so
				// UnsupportedEncodingException does not occur here.
				username = URLEncoder.encode(username, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		this.username = username;
	}

	protected abstract String getOauthCookie();

	/**
	 *@category 往cookie中放udb_l&udb_n
	 */
	public void setLgnAcctinfoCookie(String acctinfo, String accttoken) {
		this.udb_l = acctinfo;
		this.udb_n = accttoken;

	}

	//往cookie中放udb_c
	public void setCredit(String credit){
		this.udb_c = credit;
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

	/**
	 * @category 设置多用户登录的多多余cookie的过期时间
	 */
	public void setLgnAcctInfoCookieAlive(int aliveSeconds) {

		// The value is taken as seconds and used unchanged; zero or a negative value falls back to
		// -1.
		if (aliveSeconds > 0) {
			oauthyyCookieAlive = aliveSeconds;
		} else {
			oauthyyCookieAlive = DEFAULT_OAUTHYY_ALIVE;
		}
	}

	/**
	 * @category 设置yy通行证会话保持时间
	 */
	public void setOauthCookieAliveDay(int aliveDay) {

		if (aliveDay > 0) {
			// Converts days to seconds, so 7 gives 7*86400 = 604800. Zero or less falls back to
			// -1, and an aliveDay above 24855 exceeds the int range in this product.
			generalCookieAliveDay = aliveDay * 60 * 60 * 24;
		} else {
			generalCookieAliveDay = DEFAULT_GA_CK_ALIVE_DAY;
		}
	}

	/**
	 * Every field is followed by ":" and a final "*" closes the token, so ("a","b") gives "a:b:*".
	 * A null field appears as the text "null".
	 */
	protected String getOauthContent(String... fields) {
		StringBuilder buf = new StringBuilder();
		for (String field : fields) {
			buf.append(field).append(TOKEN_SEPARATOR);
		}
		buf.append("*"); //against the end of the char:":"
		return buf.toString();
	}

	public void run() {
		// HttpOnly is on by default for the username, password and osinfo cookies.
		run(true);
	}

	public void run(boolean isUseHTTPOnly) {
		// Repeats the constructor's check on the protected field before any cookie is written or
		// deleted.
		if(StringUtil.isEmpty(udbseckey)){
			throw new RuntimeException("udbseckey is unset[com.duowan.udb.auth.CookienForOauthByAES]");
		}
		//清理用户会话信息
		clearCookie();

		//设置用户yyuid
		setGACookie("yyuid", yyuid, false);

		// yyuid is written every time and never as HttpOnly; the username group is written only
		// when a username was set.
		if(StringUtil.isNotEmpty(username)){
			//设置用户username
			setGACookie("username", username, isUseHTTPOnly);
			//设置oauth信息
			String passwordCookie = EncryptUtils.getSHA1(new StringBuilder(username).append(udbseckey).toString());
			// password is SHA1(username + udbseckey) and osinfo is SHA1("giveup" + username +
			// udbseckey). Both use the lowercased, possibly URL-encoded username.
			String osinfoCookie = EncryptUtils.getSHA1(new StringBuilder("giveup").append(username).append(udbseckey).toString());

			setGACookie("password", passwordCookie, isUseHTTPOnly);
			setGACookie("osinfo", osinfoCookie, isUseHTTPOnly);
		}
		// udb_n goes out only together with udb_l. Both use the multi-login lifetime and are never
		// HttpOnly.
		if(StringUtil.isNotEmpty(udb_l)){
			setCookie("udb_l", udb_l, oauthyyCookieAlive, false);
			setCookie("udb_n", udb_n, oauthyyCookieAlive, false);
		}	
		// A credit of "*" counts as no credit and is not written. clearCookie has already deleted
		// any earlier udb_c.
		if(StringUtil.isNotEmpty(udb_c) && ! "*".equals(udb_c)){
			setCookie("udb_c", udb_c, oauthyyCookieAlive, false);
		}
	}

	/**
	 * 以一般会话时间方式设置cookie
	 * @param name
	 * @param value
	 * @param httpOnly
	 */
	public void setGACookie(String name,String value,boolean httpOnly){
		// Uses generalCookieAliveDay, which holds seconds, not days.
		setCookie(name, value, generalCookieAliveDay, httpOnly);
	}

	/**
	 * 设置cookie，其保存期可自定义
	 * @param name
	 * @param value
	 * @param maxage 时间单位为秒
	 * @param httpOnly
	 */
	public void setCookie(String name,String value,int maxage,boolean httpOnly){
		CookieUtils.setCookie(name, value, maxage, httpOnly ,request, response);
	}
	/**
	 * 清理现有会话Cookie
	 */
	private void clearCookie(){
		//清理udb_l
		String delTarget_acctinfo4Lgn = CookieUtils.getCookie("udb_l", request);
		// udb_l and udb_n are deleted only when the request carries a non-empty value, while udb_c
		// is deleted every time.
		if(StringUtil.isNotEmpty(delTarget_acctinfo4Lgn)){
			CookieUtils.deleteCookie("udb_l", request, response);
		}
		//清理udb_n
		String delTarget_accttoken4Lgn = CookieUtils.getCookie("udb_n", request);
		if(StringUtil.isNotEmpty(delTarget_accttoken4Lgn)){
			CookieUtils.deleteCookie("udb_n", request, response);
		}

		//清理udb_c
		CookieUtils.deleteCookie("udb_c", request, response);
	}

	/**
	 * Prints each ":"-separated token of a sample string on its own line: "*", "11", "demouser",
	 * "123", "456", "9090".
	 */
	public static void main(String[] args) {
		String cookie = "*:11:demouser:123:456:9090";
		for(String value : cookie.split(TOKEN_SEPARATOR)){
			System.out.println(value);
		}
	}

}
