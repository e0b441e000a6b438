/*
 * Fetches secure keys, single sign-on ACLs and per-appid flags from a remote auth service,
 * choosing the primary or backup host as ReqHostManager reports. Key and ACL lookups are signed
 * OAuth POSTs through ClientHelper, and their payload is decrypted with AESHelper using the
 * appkey. Flag lookups are plain HTTP GETs with the appid appended and a 3000 ms timeout, and the
 * trimmed body is interpreted as text. Only the secure key lookup retries, making one attempt on
 * the backup host after a retryable failure on the primary. The other lookups swallow failures and
 * return null or false. queryACL also calls queryDiscardAESCookieMark to fill its ACLEntity.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.codec.AESHelper;
import com.duowan.udb.util.http.HttpUtils;
import com.duowan.universal.login.client.ClientHelper;
import com.duowan.universal.login.client.OAuthClientException;
import com.duowan.universal.login.client.ReqHostManager;
import com.duowan.universal.login.client.YYSecCenterOpenWSInvoker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.oauth.OAuth;
import net.oauth.OAuthMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryAPIDIServiceHelper {
	private final static boolean debug = false;
	private static Logger logger = LoggerFactory.getLogger(QueryAPIDIServiceHelper.class);

	private static final String REQ_DST_PREFIX_HTTPS = "https://auth.example";
	private static final String REQ_DST_PREFIX_HTTP = "http://auth.example";

	private static final String REQ_DST_PREFIX_HTTPS_BAK = "https://auth-bak.example";
	private static final String REQ_DST_PREFIX_HTTP_BAK = "http://auth-bak.example";

	public final static String SECKEY_QUERY_URL = REQ_DST_PREFIX_HTTPS + "/message/oauth/getSecurekey.do";
	public final static String SECKEY_QUERY_URL_BAK = REQ_DST_PREFIX_HTTPS_BAK + "/message/oauth/getSecurekey.do";

	public final static String SSO_ACL_QUERY_URL = REQ_DST_PREFIX_HTTPS + "/message/getssoacl.do";
	public final static String SSO_ACL_QUERY_URL_BAK = REQ_DST_PREFIX_HTTPS_BAK + "/message/getssoacl.do";

	public static String SECKEY_EMERGENT_REFRESH_COUNSOLE_URL = REQ_DST_PREFIX_HTTPS + "/message/isemergentSecurekey.do?appid=";
	public static String SECKEY_EMERGENT_REFRESH_COUNSOLE_URL_BAK = REQ_DST_PREFIX_HTTPS_BAK + "/message/isemergentSecurekey.do?appid=";

	public static String FORCE_CHK_ACCTOKEN_COUNSEL_URL = REQ_DST_PREFIX_HTTPS + "/message/isforcechkAccesstoken.do?appid=";
	public static String FORCE_CHK_ACCTOKEN_COUNSEL_URL_BAK = REQ_DST_PREFIX_HTTPS_BAK + "/message/isforcechkAccesstoken.do?appid=";

	public final static String ISDISCARD_AES_COOKIE_QUERY_URL = REQ_DST_PREFIX_HTTPS + "/message/isDiscardAESCookie.do?appid=";
	public final static String ISDISCARD_AES_COOKIE_QUERY_URL_BAK = REQ_DST_PREFIX_HTTPS_BAK + "/message/isDiscardAESCookie.do?appid=";


	
	/**
	 * The AES and RSA variants differ only in the method parameter they send; both pass the
	 * primary URL, which getSecureKey replaces with the backup when the primary host is not
	 * current.
	 */
	public static String[] getSecureKeyAES(String appid, String appkey, String freshtype) {
		return getSecureKey(appid, appkey, SECKEY_QUERY_URL, freshtype, "aes");
	}
	public static String[] getSecureKeyRSA(String appid, String appkey, String freshtype) {
		return getSecureKey(appid, appkey, SECKEY_QUERY_URL, freshtype, "rsa");
	}
	
	
	/**
	 * Splits the decrypted key info on ';' and needs at least three fields: "a;b;c" gives
	 * {"a","b","c"}, while "a;b" is rejected. Failures are wrapped in OAuthClientException, except
	 * a retryable one on the primary host, which leads to one backup attempt.
	 */
	private static String[] getSecureKey(String appid, String appkey, String seckeyUrl, String freshtype, String method) {
		List<OAuth.Parameter> parameters = OAuth.newList("type", "udb-client",
				"version", VersionTag.version,
				"freshtype", freshtype,
				"method", method,
				"lang", "java"
			);
		
		// Read once so that the catch block bases its retry decision on the host this attempt
		// actually used.
		boolean isMaster = ReqHostManager.getInstance().isMasterHost();
		try {
			seckeyUrl = isMaster ? seckeyUrl : SECKEY_QUERY_URL_BAK;
			OAuthMessage resp = ClientHelper.post(appid, appkey, null, null, seckeyUrl, parameters);
			String keyInfo = resp.getParameter("securekeyinfo");
			if ( keyInfo != null ) {
				String[] keyArr = AESHelper.decrypt(keyInfo, appkey).split(";");
				if ( keyArr.length < 3 ) {
					throw new OAuthClientException( String.format("getSecureKey[type-%s] error,return info's format wrong.", freshtype));
				}
				return keyArr;
			} else {
				// When securekeyinfo is absent, a body of "-1" is reported as access denied; any
				// other body uses the server's errMsg parameter as the message.
				if( "-1".equalsIgnoreCase(YYSecCenterOpenWSInvoker.ResponseUtil.getResponseBody(resp)) ) {
					throw new OAuthClientException( "deny to access /message/oauth/getSecurekey.do" );
				} else {
					throw new OAuthClientException( resp.getParameter("errMsg"));
				}
			}
			
		} catch (Exception e) {
			logger.warn( String.format("getSecureKey[type-%s-%s] exception:%s", freshtype, seckeyUrl, e.getMessage()) , e);
			// Only primary-host attempts fall back, and the backup path rethrows instead of
			// retrying, so there is at most one extra request.
			if(isMaster && ReqHostManager.getInstance().isNeedRetryException(e)) {
				return getSecureKeySlave(appid, appkey, seckeyUrl, freshtype, method);
			} else {
				throw new OAuthClientException( e );
			}
		}
	}
	
	/**
	 * Sends the same request as getSecureKey but always to the backup URL, overwriting the
	 * seckeyUrl argument. It has no further fallback and no "-1" denial check.
	 */
	private static String[] getSecureKeySlave(String appid, String appkey, String seckeyUrl, String freshtype, String method ) {

		List<OAuth.Parameter> parameters = OAuth.newList("type", "udb-client",
				"version", VersionTag.version,
				"freshtype", freshtype,
				"method", method,
				"lang", "java"
			);
		
		try {
			seckeyUrl = SECKEY_QUERY_URL_BAK;
			OAuthMessage resp = ClientHelper.post(appid, appkey, null, null, seckeyUrl, parameters);
			String keyInfo = resp.getParameter("securekeyinfo");
			if ( keyInfo != null ) {
				String[] keyArr = AESHelper.decrypt(keyInfo, appkey).split(";");
				if ( keyArr.length < 3 ) {
					throw new OAuthClientException( String.format("getSecureKeySlave[type-%s] error,return info's format wrong.", freshtype));
				}
				return keyArr;
			} else {
				throw new OAuthClientException( resp.getParameter("errMsg"));
			}
			
		} catch (Exception e) {
			logger.warn( String.format("getSecureKeySlave[type-%s-%s] exception:%s", freshtype, seckeyUrl, e.getMessage()));
			throw new OAuthClientException( e );
		}
	}
	

	/**
	 * True only when the trimmed body equals "true" ignoring case; any exception, including a
	 * timeout, gives false.
	 */
	public static boolean isEmergentStateSecureKey(String appid) {
    	int timeout = 3000;
    	try {
    		String req_url = null;
    		if(ReqHostManager.getInstance().isMasterHost()) {
    			req_url = SECKEY_EMERGENT_REFRESH_COUNSOLE_URL;
    		} else {
    			req_url = SECKEY_EMERGENT_REFRESH_COUNSOLE_URL_BAK;
    		}
    		String resText = HttpUtils.doGet(new StringBuilder(req_url).append(appid).toString(),timeout,timeout).trim();

    		return "true".equalsIgnoreCase(resText);
    	} catch (Exception e) {
    		return false;
    	}
    }
	/**
	 * Returns the trimmed body split on ':' when there are at least two parts, e.g. "x:y" gives
	 * {"x","y"}; a body without a colon, or any failure, gives null.
	 */
	public static String[] getForceCheckAccesstokenInfo(String appid){
		int timeout = 3000;
		String resText = null;
		try {
			String req_url = null;
			if(ReqHostManager.getInstance().isMasterHost()) {
    			req_url = FORCE_CHK_ACCTOKEN_COUNSEL_URL;
    		} else {
    			req_url = FORCE_CHK_ACCTOKEN_COUNSEL_URL_BAK;
    		}
			resText = HttpUtils.doGet(new StringBuilder(req_url).append(appid).toString(),timeout,timeout).trim();
			String[] arr = resText.split(":");
			if(arr.length>=2){
				return arr;
			}
		}catch (Exception e) {
			// any failure means no info available
		}
		return null;
	}

	/**
	 * Decrypted cookieacl is ';'-separated: field 0 is the version, field 1 fills the deny set and
	 * field 2 the allow set, each comma-separated. Returns null when cookieacl is absent, on any
	 * exception, or when the version is unchanged.
	 */
	public static ACLEntity queryACL(String appid, String appkey, String lastQueryVersion) {
		List<OAuth.Parameter> parameters = OAuth.newList(
				"appid", appid,
				"verid", lastQueryVersion
			);

		try {
			String req_url = null;
			if(ReqHostManager.getInstance().isMasterHost()) {
    			req_url = SSO_ACL_QUERY_URL;
    		} else {
    			req_url = SSO_ACL_QUERY_URL_BAK;
    		}
			OAuthMessage resp = ClientHelper.post(appid, appkey, null, null, req_url, parameters);
			String cookieACL = resp.getParameter("cookieacl");
			if ( cookieACL != null ) {
				String[] resACLs = AESHelper.decrypt(cookieACL, appkey).split(";");

				// Version compared ignoring case; null here means the caller's current data still
				// stands, but it looks the same as a failure.
				if ( resACLs[0].equalsIgnoreCase(lastQueryVersion)) {
					return null;
				}
				
				ACLEntity aclEntity = new ACLEntity();
				aclEntity.setAppid(appid);
				aclEntity.setAppkey(appkey);
				aclEntity.setLastQueryVersion( resACLs[0] );
				// An extra GET for each changed ACL; if it fails the mark is null, so the flag is
				// false.
				aclEntity.setDiscardAESCookie( "1".equalsIgnoreCase(queryDiscardAESCookieMark(appid)) );
				Set<String> blackACSSet = new HashSet<String>();
				// Entries are trimmed, lower-cased and blanks dropped: " A1, ,b2" becomes
				// {"a1","b2"}.
				String[] blackACLs = resACLs[1].split(",");
				for(String bacl : blackACLs) {
					if(bacl != null && bacl.trim().length() > 0) {
							blackACSSet.add(bacl.trim().toLowerCase());
					}
				}
				aclEntity.setDenySSOAppidSet(blackACSSet);
				Set<String> whiteACSSet = new HashSet<String>();
				String[] whiteACLs = resACLs[2].split(",");
				for(String wacl : whiteACLs) {
					if(wacl != null && wacl.trim().length() > 0) {
						whiteACSSet.add(wacl.trim().toLowerCase());
					}
				}
				aclEntity.setAllowSSOAppidSet(whiteACSSet);
				return aclEntity;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Returns the trimmed body, or null on failure, since respText is assigned only after doGet
	 * and trim both succeed.
	 */
	public static String queryDiscardAESCookieMark(String appid) {
		String respText = null;
    	try {
    		String req_url = null;
    		if(ReqHostManager.getInstance().isMasterHost()) {
    			req_url = ISDISCARD_AES_COOKIE_QUERY_URL;
    		} else {
    			req_url = ISDISCARD_AES_COOKIE_QUERY_URL_BAK;
    		}
    		int timeout = 3000;
    		respText = HttpUtils.doGet(new StringBuilder(req_url).append(appid).toString(), timeout, timeout).trim();
    	}catch (Exception e) {
			// on failure return whatever was read so far
		}
    	return respText;
	}
	
	/**
	 * Result of one changed ACL query; the two sets stay null until their setters are called.
	 */
	public static class ACLEntity {
		private boolean isDiscardAESCookie = false;
		private String appid;
		private String appkey;
		private Set<String> denySSOAppidSet = null;
		private Set<String> allowSSOAppidSet = null;
		private String lastQueryVersion;
		
		public boolean isDiscardAESCookie() {
			return isDiscardAESCookie;
		}

		public void setDiscardAESCookie(boolean isDiscardAESCookie) {
			this.isDiscardAESCookie = isDiscardAESCookie;
		}

		public Set<String> getDenySSOAppidSet() {
			return denySSOAppidSet;
		}

		public void setDenySSOAppidSet(Set<String> denySSOAppidSet) {
			this.denySSOAppidSet = denySSOAppidSet;
		}

		public Set<String> getAllowSSOAppidSet() {
			return allowSSOAppidSet;
		}

		public void setAllowSSOAppidSet(Set<String> allowSSOAppidSet) {
			this.allowSSOAppidSet = allowSSOAppidSet;
		}

		public String getAppid() {
			return appid;
		}

		public void setAppid(String appid) {
			this.appid = appid;
		}

		public String getAppkey() {
			return appkey;
		}

		public void setAppkey(String appkey) {
			this.appkey = appkey;
		}

		public String getLastQueryVersion() {
			return lastQueryVersion;
		}

		public void setLastQueryVersion(String lastQueryVersion) {
			this.lastQueryVersion = lastQueryVersion;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ACLEntity [isDiscardAESCookie=").append(isDiscardAESCookie).append(", appid=").append(appid).append(", appkey=").append(appkey)
					.append(", denySSOAppidSet=").append(denySSOAppidSet).append(", allowSSOAppidSet=").append(allowSSOAppidSet).append(", lastQueryVersion=")
					.append(lastQueryVersion).append("]");
			return builder.toString();
		}
	}

}
