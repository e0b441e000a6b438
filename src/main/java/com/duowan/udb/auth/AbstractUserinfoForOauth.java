/*
 * Reads a user's login identity and encrypted oauth cookie values, either from the request's
 * cookies or from values passed to the constructor. Subclasses supply decoderOAuthCookie and
 * checkCookieFields. validate() then compares the yyuid (or, failing that, the username) against
 * oauthCookieVals, asks ACLFresher for an SSO check when the cookie's appid differs, and may
 * verify the access token remotely. Most getters for decoded values throw until validate() has
 * returned true, and errMsg keeps the reason for the last failed check.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.RequestUtils;
import com.duowan.udb.util.exception.ExceptionHelper;
import com.duowan.udb.util.string.StringUtil;
import com.duowan.universal.login.client.YYSecCenterOpenWSInvoker;

import java.net.URLDecoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * oauth授权用户信息提取抽象类
 */

public abstract class AbstractUserinfoForOauth implements IUserinfoForOauth {

	protected String appkey;
	protected String appid;
	protected HttpServletRequest request;
	protected String yyuid;
	@Deprecated
	protected String username;
	/**
	 * Raw, still encrypted value of the "oauthCookie" cookie; oauthCookieByRSA holds the "udb_oar"
	 * one.
	 */
	protected String oauthCookieByAES;
	protected String oauthCookieByRSA;
	protected String udb_l;
	protected String udb_n;

    /**
     * Optional fields default to empty strings; username, appid, accesstoken, tokensecret and
     * yyuid stay null until something fills them.
     */
    protected OAuthCookieVals oauthCookieVals=new OAuthCookieVals();
	protected ACLFresher udbaclFresher = null;

	public AbstractUserinfoForOauth(HttpServletRequest request,
			HttpServletResponse response, String appid, String appkey) {
		this.appid = appid;
		this.appkey = appkey;
		this.request = request;
		udbaclFresher = ACLFresher.getInstance(appid, appkey);
		// Needs request to be assigned first, since lookupCookie reads its cookies.
		lookupCookie();
	}

	public AbstractUserinfoForOauth(String username, long yyuid,
			String oauthCookie, String appid, String appkey) {
		this.appid = appid;
		this.appkey = appkey;

		// Decoding uses the platform default charset, and a failure keeps the raw value. For
		// example, "Foo%40Bar" becomes "foo@bar" after decoding and lowercasing.
		if (StringUtil.isNotEmpty(username)) {
			try {
				this.username = URLDecoder.decode(username);
			} catch (Exception e) {
				this.username = username;
			}
			this.username = this.username.toLowerCase();
		}

		// Only a positive yyuid switches validation to yyuid matching; 0 or a negative value
		// leaves it on username matching.
		if (yyuid > 0) {
			this.yyuid = String.valueOf(yyuid);
			isHaveYyuid = true;
		}

		udbaclFresher = ACLFresher.getInstance(appid, appkey);

		// With no request, getErrorCookie leaves out the client IP.
		this.request = null;
	}

	/**
	 * Field initializers run before any constructor body, so this false never overwrites the true
	 * set in a constructor or in lookupCookie.
	 */
	protected boolean isHaveYyuid = false;

	@SuppressWarnings("deprecation")
	private void lookupCookie() {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			// Names match case-insensitively, and a later cookie with the same name overwrites an
			// earlier one.
			for (Cookie cookie : cookies) {
				if ("username".equalsIgnoreCase(cookie.getName())) {
					try {
						this.username = URLDecoder.decode(cookie.getValue(),
								"UTF-8");
					} catch (Exception e) {
						this.username = cookie.getValue();
					}
					this.username = this.username.toLowerCase();
				} else if ("yyuid".equalsIgnoreCase(cookie.getName())) {
					this.yyuid = cookie.getValue();
					// Any yyuid cookie, even an empty one, makes validation compare by yyuid
					// instead of username.
					isHaveYyuid = true;
				} else if ("oauthCookie".equalsIgnoreCase(cookie.getName())) {
					this.oauthCookieByAES = cookie.getValue();
				} else if ("udb_oar".equalsIgnoreCase(cookie.getName())){
				    oauthCookieByRSA = cookie.getValue();
				}else if ("udb_l".equalsIgnoreCase(cookie.getName())){
					udb_l= cookie.getValue();
				}else if ("udb_n".equalsIgnoreCase(cookie.getName())){
					udb_n = cookie.getValue();
				}
			}
		}
	}
	
	protected abstract String decoderOAuthCookie();

	/**
	 * Starts true, so decoding counts as failed only once something sets this to false.
	 */
	protected boolean decodeSuccessFlag = true;

	protected boolean isValidate = false;

	/**
	 * 校验oauthCookie是否有效
	 */
	public boolean validate() {
		// Short-circuits: when decoding failed, validateCookie is not run and errMsg is not
		// updated by it.
		boolean resultFlag = decodeSuccessFlag && validateCookie();
		// Stores the result for the getters, so a later failing call locks them again.
		isValidate = resultFlag;
		return resultFlag;
	}

	protected boolean validateCookie() {
		if (checkCookieFields()) {
			if (dovalidateOAuthCookie()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	protected abstract boolean checkCookieFields();

	/**
	 * Checks run in order (identity, then cross-app ACL, then forced token check), and the first
	 * failure records errMsg and returns false.
	 */
	protected boolean dovalidateOAuthCookie() {
		boolean resultFlag = true;

		if (isHaveYyuid) {
			if (!oauthCookieVals.yyuid.equalsIgnoreCase(yyuid)) {
				this.setErrMsg("yyuid not equal it which in oauthCookie.");
				return false;
			}
		} else {
			// "*" is the discard marker that the generators write when no username was set.
			if (oauthCookieVals.username.equalsIgnoreCase("*")) {
				this.setErrMsg("username has been already discarded.");
				return false;
			}
			if (!oauthCookieVals.username.equalsIgnoreCase(username)) {
				this.setErrMsg("username not equal it which in oauthCookie.");
				return false;
			}
		}
		// A cookie issued for another appid is accepted only if ACLFresher's SSO check allows it.
		if (!appid.equals(oauthCookieVals.appid)) {
			ACLFresher.SSOAllowChkResult ssoACLChkResult = udbaclFresher
					.ssoACLChk(oauthCookieVals.appid);
			resultFlag = ssoACLChkResult.isAllow();
			if (!resultFlag) {
				this.setErrMsg(ssoACLChkResult.getUnAlowReason());
				return false;
			}
		}
		// When token checking is forced for this appid, the remote result decides the outcome, and
		// any exception counts as a failure.
		if (WhethForceChkAcctokenFresher.isForceCheckAccesstoken(appid)) {
			boolean validFlag = false;
			try {
				validFlag = YYSecCenterOpenWSInvoker.validAccessTokenByYyuid(
						appid, appkey, oauthCookieVals.accesstoken,
						oauthCookieVals.tokensecret, oauthCookieVals.yyuid);
				if (!validFlag) {
					this.setErrMsg("valid accesstoken failed,accesstoken has been already expired.");
				}
				return validFlag;
			} catch (Exception e) {
				this.setErrMsg(String
						.format("valid accesstoken failed:%s",
								ExceptionHelper.getMessage4BackServLog(e)));
				return false;
			}
		}

		return true;
	}

	public String getAppid() {
		return appid;
	}

	public String getYyuid() {
		if (!isValidate) {
			throw new RuntimeException(String.format(
					"please invoke %s#validate() befor getYyuid().",
					this.getClass().getName()));
		}

		return oauthCookieVals.yyuid;
	}

	public String getUsername() {
		if (!isValidate) {
			throw new RuntimeException(
					String.format(
							"please invoke %s#validate() and assert validate is true befor getAccesstoken().",
							this.getClass().getName()));
		}
		if ("*".equalsIgnoreCase(oauthCookieVals.username)) {
			throw new RuntimeException(
					"username has been already discarded,please use getYyuid()");
		}
		return oauthCookieVals.username;
	}

	public String getAccesstoken() {
		if (!isValidate) {
			throw new RuntimeException(
					String.format(
							"please invoke %s#validate() and assert validate is true befor getAccesstoken().",
							this.getClass().getName()));
		}

		return oauthCookieVals.accesstoken;
	}

	public String getTokensecret() {
		if (!isValidate) {
			throw new RuntimeException(
					String.format(
							"please invoke %s#validate() and assert validate is true befor getAccesstoken().",
							this.getClass().getName()));
		}

		return oauthCookieVals.tokensecret;
	}
	
	/**
	 * Needs no validate() call; returns the raw udb_l and udb_n values, or null unless both are
	 * non-empty.
	 */
	public String[] getAcctInfos(){
		if(StringUtil.isEmpty(udb_l)|| StringUtil.isEmpty(udb_n)){
			return null;
		}
		return new String[]{udb_l,udb_n};
	}
	
	public String getLgnSecLevel(){
		if (!isValidate) {
			throw new RuntimeException(
					String.format(
							"please invoke %s#validate() and assert validate is true before getAccesstoken().",
							this.getClass().getName()));
		}
		return oauthCookieVals.lgnSecLevel;
	}
	
	public String getIp(){
		if (!isValidate) {
			throw new RuntimeException(
					String.format(
							"please invoke %s#validate() and assert validate is true before getIp().",
							this.getClass().getName()));
		}

		return oauthCookieVals.ip;
	}
	public String getTimestamp(){
		if (!isValidate) {
			throw new RuntimeException(
					String.format(
							"please invoke %s#validate() and assert validate is true before getTimestamp().",
							this.getClass().getName()));
		}

		return oauthCookieVals.timestamp;
	}
	public String getMac(){
		if (!isValidate) {
			throw new RuntimeException(
					String.format(
							"please invoke %s#validate() and assert validate is true before getMac().",
							this.getClass().getName()));
		}

		return oauthCookieVals.mac;
	}
	public String getExtinfo(){
		if (!isValidate) {
			throw new RuntimeException(
					String.format(
							"please invoke %s#validate() and assert validate is true before getExtinfo().",
							this.getClass().getName()));
		}

		return oauthCookieVals.extinfo;
	}
	public String getIsRemMe(){
		if (!isValidate) {
			throw new RuntimeException(
					String.format(
							"please invoke %s#validate() and assert validate is true before getIsRemMe().",
							this.getClass().getName()));
		}

		return oauthCookieVals.isRemMe;
	}

	/**
	 * Returns null when no yyuid is known. Otherwise it is built from toString, which includes the
	 * raw cookie values.
	 */
	protected String getErrorCookie() {
		if (StringUtil.isEmpty(this.yyuid)) {
			return null;
		}
		if (request == null) {
			return String.format("errorCookie:%s;reason:%s", this.toString(),
					getErrMsg());
		} else {
			return String.format("errorCookie:%s;reason:%s;ip:%s",
					this.toString(), getErrMsg(),
					RequestUtils.getRealIp(request));
		}
	}

	public static class OAuthCookieVals {
		public String username;
		public String appid;
		public String accesstoken;
		public String tokensecret;
		public String yyuid;
		public String lgnSecLevel = "";
		public String ip = "";
		public String timestamp = "";
		public String mac = "";
		public String extinfo = "";
		public String isRemMe = "";

		/**
		 * 0=目前无定义<br>
		 * 1=用AES对加密<br>
		 * 2=用RSA对加密<br>
		 */
		private int oauthCookieType;

		/**
		 * Type codes are 1 for AES and 2 for RSA; an untouched instance stays at 0, matching
		 * neither check.
		 */
		public void touchOauthCookieTypeByAES() {
			this.oauthCookieType = 1;
		}

		public void touchOauthCookieTypeByRSA() {
			this.oauthCookieType = 2;
		}

		public boolean isAESOauthCookieType() {
			if (1 == this.oauthCookieType) {
				return true;
			}
			return false;
		}

		public boolean isRSAOauthCookieType() {
			if (2 == this.oauthCookieType) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Not reset by a successful validate(), so it may still hold an earlier reason.
	 */
	private String errMsg = "";

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	/**
	 * getClass() makes the logger carry the concrete subclass's name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	public String toString() {
		return "appid=" + appid + ";yyuid=" + yyuid + ";username=" + username
				+ ";oauthCookie=" + oauthCookieByAES + ";oauthCookie2="
				+ oauthCookieByRSA +";udb_l="+udb_l+";udb_n="+udb_n
				+ ";cookieType=" + this.oauthCookieVals.oauthCookieType;
	}

}
