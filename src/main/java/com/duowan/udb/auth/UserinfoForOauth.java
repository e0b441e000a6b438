/*
 * Validates a login against either of two oauth cookie formats, the older AES one and the newer
 * RSA one, and then answers user queries from whichever one was checked last. validate() picks the
 * request-based path or the explicit-value path. Each path builds the matching AES or RSA helper,
 * records its type in useWhoValid, and returns on the first success. validateEnhanceN runs
 * validate() first, then adds a login-age check and a client-IP check; when the IP check fails, it
 * falls back to a device-fingerprint check guarded by a shared replay cache. Failure reasons
 * accumulate in errDetailMsg for the log and for getErrMsg().
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.CookieUtils;
import com.duowan.udb.util.DateUtil;
import com.duowan.udb.util.EncryptUtils;
import com.duowan.udb.util.GsonUtil;
import com.duowan.udb.util.MaskClock;
import com.duowan.udb.util.RequestUtils;
import com.duowan.udb.util.string.StringUtil;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 能自动鉴别应用中的两种登录态cookie，并通过其中任意一种便能通过登录态合法性验证的实现类；
 * 建议自身系统使用；
 * 
 */
public class UserinfoForOauth implements IUserinfoForOauth{
	private String username;
	private long yyuid;
	private String oauthCookieOld; // oauthCookie; 用于1.0
	private String oauthCookieNew; // udb_oar; 用于2.0
	private String appid, appkey;
	private HttpServletRequest request;
	
	/**
	 * Set by the validate paths to the last cookie type actually tried. Every getter switches on
	 * it, so until a cookie has been checked the identity getters throw and the others return
	 * null.
	 */
	private AbstractCookienForOauth.CookieEncryptType useWhoValid = AbstractCookienForOauth.CookieEncryptType.UNDEFINED; // 默认未定义，后因1.0 或2.0所设置
	private UserinfoForOauthByAES uinfoByAES = null; // 用于1.0
	private UserinfoForOauthByRSA uinfoByRSA = null; // 用于2.0
	
	/**
	 * Read once per instance from ACLFresher in the constructors. When true, the AES oauthCookie
	 * is never validated and is only reported in the error log.
	 */
	private boolean isDiscardAESCookie = false;
	
	// 防重放攻击  
	private static int macReplayMapDefaultNum = 10000; 
	/**
	 * Static, so one bounded cache of accepted fingerprint hashes is shared by every instance in
	 * the JVM. Once it holds the maximum number of keys, adding one evicts the least recently used
	 * key, and that hash is then no longer caught as a replay.
	 */
	private static Map<Object, Object> macReplayMap = Collections.synchronizedMap(new LRUMap(macReplayMapDefaultNum));  
	// 防重放攻击过期时间 默认3分钟
	private static int macValidTime = 3;
	
	/**
	 * Created lazily by whichever check fails first and never cleared, so a second validation on
	 * the same instance appends to the earlier text.
	 */
	private StringBuilder errDetailMsg = null;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public UserinfoForOauth(HttpServletRequest request, HttpServletResponse response, String appid, String appkey) {
		this.appid = appid;
		this.appkey = appkey;
		this.request = request;
		
		// The request path reads its cookies later, inside validate(); only the discard flag is
		// fetched up front.
		isDiscardAESCookie = ACLFresher.getInstance(appid, appkey).isDiscardAESCookie();
	}
	
	/**
	 * 仅适用以前接口
	 */
	@Deprecated
	public UserinfoForOauth(String username, long yyuid, String oauthCookieOld, String oauthCookieNew, String appid, String appkey) {
		this.username = username;
		this.yyuid = yyuid;
		this.oauthCookieOld = oauthCookieOld;
		this.oauthCookieNew = oauthCookieNew;
		this.appid = appid;
		this.appkey = appkey;
		this.request = null;
		
		isDiscardAESCookie = ACLFresher.getInstance(appid, appkey).isDiscardAESCookie();
	}
	
	/**
	 * 不会校验userip是否一致，也不会做防重放攻击校验；
	 * 如需要，请调用 validateEnhance
	 */
	@Override
	public boolean validate() {
		// A null request means the deprecated constructor was used, so the cookie strings passed
		// to it are checked instead of the request's cookies.
		if (request != null) {
			return doValidateWithHttpServletRequest();
		} else {
			return doValidateWithNonHttpServletRequest();
		}
	}
	
	/**
	 * 增强使用sdk验证
	 * @return
	 */
	public boolean validateEnhance() {
		// expireMins 0 skips the age check, but the IP check stays on, so this throws unless the
		// request-based constructor was used.
		return validateEnhanceN(0, true, null);
	}
	
	/**
	 * 增强使用sdk验证，防重放攻击
	 * @param expireMins oauth cookie过期时间，单位为分钟
	 * @param isCheckIp 是否校验登录ip
	 * @return 验证是否通过
	 */
	public boolean validateEnhanceN(int expireMins, boolean isCheckIp) {
		return validateEnhanceN(expireMins, isCheckIp, null);
	}
	
	/**
	 * 增强使用sdk验证，防重放攻击
	 * @param expireMins oauth cookie过期时间，单位为分钟
	 * @param isCheckIp 是否校验登录ip
	 * @param userMac 采集设备指纹
	 * @return 验证是否通过
	 */
	public boolean validateEnhanceN(int expireMins, boolean isCheckIp, String userMac) {
		// This also sets useWhoValid, which getTimestamp, getLoginIP and getErrorCookies below
		// depend on.
		if (!validate()) { // use the legacy method to valid first
			return false;
		}
		
		if (expireMins > 0 && StringUtil.isNotEmpty(this.getTimestamp())) {
			// The cookie timestamp and MaskClock.getCurtime() are compared in milliseconds. With
			// expireMins 30 the limit is 30*60*1000 = 1,800,000 ms, so a login 31 minutes old
			// fails. A non-numeric timestamp makes parseLong throw NumberFormatException out of
			// this method.
			long lgnTime = Long.parseLong(this.getTimestamp());
			if (MaskClock.getCurtime() - lgnTime > expireMins * 60 * 1000) {
				if (errDetailMsg == null) {
					errDetailMsg = new StringBuilder();
				}
				errDetailMsg.append(getErrorCookies()).append(
						String.format("~reason2: oauthcookie is expired lgntimestamp[%s] expireMins[%s]", 
								DateUtil.getTime(lgnTime), expireMins));
				logger.warn(errDetailMsg.toString());
				return false;
			}
		}
		
		if (isCheckIp) {
			if (request == null) {
				throw new RuntimeException("valipdateExt:request must not null!");
			}

			Set<String> ipSet = RequestUtils.getClientIpSet(request);
			// A login IP that is empty, or that equals any client IP, passes without further
			// checks.
			if ((!ipSet.contains(this.getLoginIP()))
					&& (!StringUtil.isEmpty(this.getLoginIP()))) {
				// 验证逻辑：
				// 去掉最后一个点、根据左匹配原则，相同直接返回true
				// 如果不同，则分别与set中的每个继续进行上述比较，如果所有比较结果都不同，返回false
				Iterator<String> itr = ipSet.iterator();
				String ip = null;
				while (itr.hasNext()) {
					ip = itr.next();
					if(ip!=null && ip.indexOf(".")!=-1){
						ip = ip.substring(0, ip.lastIndexOf(".")+1);
						if (this.getLoginIP().startsWith(ip)) {
							return true;
						} 
					} 
				}
				// 如果没有前后ip一致，再对设备指纹进行判断
				StringBuffer macMsg = new StringBuffer();
				// The fingerprint fallback runs only when both the caller's JSON and the cookie's
				// mac are present; otherwise the method goes straight to the failure log.
				if(StringUtil.isNotEmpty(userMac) && StringUtil.isNotEmpty(this.getMac())) {
					try {
						// The JSON object's m field carries the hash and t its creation time; a
						// missing key comes back from the map as null.
						Map<String, String> map = GsonUtil.getGson().fromJson(userMac, new TypeToken<Map<String, String>>(){}.getType());
						
						//先进行防重放攻击
						boolean isReplay = macReplayMap.containsKey(map.get("m"));
						
						//添加重放攻击标记
						if(isReplay) {
							macMsg.append("consumemac replay ");
						}
						
						// A replayed hash, or a missing m or t, skips the comparison, so macMsg
						// holds only the replay note or no reason at all.
						if(!isReplay && StringUtil.isNotEmpty(map.get("m")) 
								&& StringUtil.isNotEmpty(map.get("t"))) {
							//判断是否过期
							long nowTime = MaskClock.getCurtime();
							long createTime = Long.parseLong(map.get("t"));
							
							String lgnMac = this.getMac();
							// The expected hash is the SHA-1 of the cookie's mac with t appended
							// as text, compared with m ignoring case. It is accepted only while
							// now minus t is at most macValidTime minutes, which is 180,000 ms at
							// the default of 3.
							String encodedMac = EncryptUtils.getSHA1(lgnMac + map.get("t"));
							
							if(encodedMac.equalsIgnoreCase(map.get("m"))
									&& nowTime - createTime <= macValidTime * 60 * 1000) {
								// Recording m only after success means a failed attempt can be
								// retried with the same hash, while an accepted hash is refused
								// the next time.
								putReplayMap(map.get("m"));
								return true;
							} else { //判断失败原因
								
								// Both reasons are appended when the hash is wrong and also stale.
								if(!encodedMac.equalsIgnoreCase(map.get("m"))){
									macMsg.append("consumemac unmatch ");
								}
								
								if(nowTime - createTime > macValidTime * 60 * 1000) {
									macMsg.append("consumemac expired ");
								}
							}
						}
					} catch(JsonSyntaxException e) { //json解析异常 
						macMsg.append("consumemac format invalid ");
					} catch (NumberFormatException e) { //时间有问题
						macMsg.append("timestamp invalid ");
					} catch (Exception e) { //不可预知异常
						macMsg.append("unknown error ").append(e.getMessage());
					}
				}
				if (errDetailMsg == null) {
					errDetailMsg = new StringBuilder();
				}
				// The log line shows the caller's full userMac but only a masked prefix of the
				// cookie's mac.
				errDetailMsg.append(getErrorCookies()).append(String.format("~reason2: user consumeip[%s] unequal with lgnip[%s] in c_phase, consumemac[%s] lgnmac[%s] ",
						ipSet.toString(),
						getLoginIP(),
						userMac,
						masklgnMac()));
				errDetailMsg.append(macMsg);
				logger.warn(errDetailMsg.toString());
				return false;
			}
		}
		
		return true;
	}
	
	private synchronized void putReplayMap(String mac) {
		// Stores the hash as a key with a null value; only key presence is ever checked.
		macReplayMap.put(mac, null);
	}
	
	/**
	 * mask登录的mac
	 * @return
	 */
	private String masklgnMac() {
		StringBuffer maskMac = new StringBuffer("");
		
		String lgnMac = this.getMac();
		
		// Returns the first 8 characters plus *** only for macs longer than 20 characters; shorter
		// or empty macs yield an empty string, so nothing of them is logged.
		if(StringUtil.isNotEmpty(lgnMac) && lgnMac.length() > 20) {
			maskMac.append(lgnMac.substring(0, 8)).append("***");
		}
		
		return maskMac.toString();
	}

	/**
	 * Only usable after validate() has set useWhoValid; otherwise it throws.
	 */
	private String getErrorCookies() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getErrorCookie();
		case RSA:
			return uinfoByRSA.getErrorCookie();
		default:
			throw new RuntimeException(String.format("please invoke %s#validate() befor getErrorCookies().", this.getClass().getName()));
		}
	}
	
	/**
	 * Uses the same dispatch as getIp(), but throws instead of returning null when no cookie type
	 * is set.
	 */
	private String getLoginIP() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getIp();
		case RSA:
			return uinfoByRSA.getIp();
		default:
			throw new RuntimeException(String.format("please invoke %s#validate() befor getLoginIP().", this.getClass().getName()));
		}
	}
	
	/**
	 * 有HttpServletRequest 先检查，检查不合法时同时将明文cookie串返回，以便记录日志	
	 * 	校验顺序为：先判断1.0的oauthCookie（在未被清空的情况下），若1.0不合法，再判断2.0的udb_oar
	 *  若都不合法，则返回false
	 */
	private boolean doValidateWithHttpServletRequest() {
		boolean isValidOk = false;
		
		// AES is tried first. A failure there still falls through to the RSA cookie, which
		// overwrites useWhoValid, so the getters then report the RSA values.
		if(!isDiscardAESCookie) {
			oauthCookieOld = CookieUtils.getCookie("oauthCookie", request);
			if (StringUtil.isNotEmpty(oauthCookieOld)) {
				uinfoByAES = new UserinfoForOauthByAES(request, null, appid, appkey);
				isValidOk = uinfoByAES.validate();
				useWhoValid = AbstractCookienForOauth.CookieEncryptType.AES;
				
				if (isValidOk) {
					return isValidOk;
				}
				if (errDetailMsg == null) {
					errDetailMsg = new StringBuilder();
				}
				errDetailMsg.append("1chk-").append(uinfoByAES.getErrorCookie());
			}
		}
		
		oauthCookieNew = CookieUtils.getCookie("udb_oar", request);
		if (StringUtil.isNotEmpty(oauthCookieNew)) {
			uinfoByRSA = new UserinfoForOauthByRSA(request, null, appid, appkey);
			isValidOk = uinfoByRSA.validate();
			useWhoValid = AbstractCookienForOauth.CookieEncryptType.RSA;
			
			if (isValidOk) {
				return isValidOk;
			}
			if (errDetailMsg == null) {
				errDetailMsg = new StringBuilder();
			}
			errDetailMsg.append("2chk-").append(uinfoByRSA.getErrorCookie());
		}
		
		// Reached only when no cookie check failed and the app discards AES cookies. If an
		// oauthCookie is still sent, its raw value and the yyuid and username cookies are recorded
		// so the discarded login shows in the log.
		if(errDetailMsg == null && isDiscardAESCookie) { // 都校验不过，但该app又用不上oauthCookieOld时
			String tmpOauthCookieOld = CookieUtils.getCookie("oauthCookie", request); 
			if (StringUtil.isNotEmpty(tmpOauthCookieOld)) {
				String tmpYyuid = CookieUtils.getCookie("yyuid", request);
				String tmpUsername = CookieUtils.getCookie("username", request);
				errDetailMsg = new StringBuilder(String.format("discard AESCookie appid:%s, yyuid:%s, username:%s, oauthCookieOld:%s",
												 appid, tmpYyuid, tmpUsername, tmpOauthCookieOld));
			}
		}
		
		if (errDetailMsg != null) {
			logger.warn(errDetailMsg.toString());
		} else if (!isValidOk){
			// With neither cookie present and nothing to log, the message is set but not logged,
			// so getErrMsg() still reports why validation failed.
			errDetailMsg = new StringBuilder("unfind oauth cookie.");
		}
		
		return false;
	}
	
	/**
	 * 无HttpServletRequest 时检查
	 */
	private boolean doValidateWithNonHttpServletRequest() {
		boolean isValidOk = false;
		
		// Same AES-then-RSA order as the request path, but it uses the values given to the
		// deprecated constructor.
		if(!isDiscardAESCookie && StringUtil.isNotEmpty(oauthCookieOld)) {
			uinfoByAES = new UserinfoForOauthByAES(username, yyuid, oauthCookieOld, appid, appkey);
			isValidOk = uinfoByAES.validate();
			useWhoValid = AbstractCookienForOauth.CookieEncryptType.AES;
			
			if (isValidOk) {
				return isValidOk;
			}
			if (errDetailMsg == null) {
				errDetailMsg = new StringBuilder();
			}
			errDetailMsg.append("1chk-").append(uinfoByAES.getErrorCookie());
		}
		
		if (StringUtil.isNotEmpty(oauthCookieNew)) {
			uinfoByRSA = new UserinfoForOauthByRSA(username, yyuid, oauthCookieNew, appid, appkey);
			isValidOk = uinfoByRSA.validate();
			useWhoValid = AbstractCookienForOauth.CookieEncryptType.RSA;
			
			if (isValidOk) {
				return isValidOk;
			}
			if (errDetailMsg == null) {
				errDetailMsg = new StringBuilder();
			}
			errDetailMsg.append("2chk-").append(uinfoByRSA.getErrorCookie());
		}
		
		// Unlike the request path, finding neither cookie here leaves errDetailMsg null, so
		// getErrMsg() returns an empty string.
		if (errDetailMsg != null) {
			logger.warn(errDetailMsg.toString());
		}
		
		return isValidOk;
	}
	
	@Override
	public String getAppid() {
		return appid;
	}

	@Override
	public String getYyuid() {
		// Identity getters throw before validate(); the getters further down return null instead.
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getYyuid();
		case RSA:
			return uinfoByRSA.getYyuid();
		default:
			throw new RuntimeException(String.format("please invoke %s#validate() befor getYyuid().", this.getClass().getName()));
		}
	}

	@Override
	@Deprecated
	public String getUsername() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getUsername();
		case RSA:
			return uinfoByRSA.getUsername();
		default:
			throw new RuntimeException(String.format("please invoke %s#validate() befor getUsername().", this.getClass().getName()));
		}
	}
	
	@Override
	public String getAccesstoken() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getAccesstoken();
		case RSA:
			return uinfoByRSA.getAccesstoken();
		default:
			throw new RuntimeException(String.format("please invoke %s#validate() befor getAccesstoken().", this.getClass().getName()));
		}
	}

	@Override
	public String getTokensecret() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getTokensecret();
		case RSA:
			return uinfoByRSA.getTokensecret();
		default:
			throw new RuntimeException(String.format("please invoke %s#validate() befor getTokensecret().", this.getClass().getName()));
		}
	}

	@Override
	public String[] getAcctInfos() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getAcctInfos();
		case RSA:
			return uinfoByRSA.getAcctInfos();
		default:
			return null;
		}
	}

	@Override
	public String getLgnSecLevel() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getLgnSecLevel();
		case RSA:
			return uinfoByRSA.getLgnSecLevel();
		default:
			return null;
		}
	}

	@Override
	public String getIp() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getIp();
		case RSA:
			return uinfoByRSA.getIp();
		default:
			return null;
		}
	}

	@Override
	public String getTimestamp() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getTimestamp();
		case RSA:
			return uinfoByRSA.getTimestamp();
		default:
			return null;
		}
	}

	@Override
	public String getMac() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getMac();
		case RSA:
			return uinfoByRSA.getMac();
		default:
			return null;
		}
	}

	@Override
	public String getExtinfo() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getExtinfo();
		case RSA:
			return uinfoByRSA.getExtinfo();
		default:
			return null;
		}
	}

	@Override
	public String getIsRemMe() {
		switch (useWhoValid) {
		case AES:
			return uinfoByAES.getIsRemMe();
		case RSA:
			return uinfoByRSA.getIsRemMe();
		default:
			return null;
		}
	}
	
	public String getErrMsg() {
		// Returns an empty string, not null, when nothing has failed or validate() has not run.
		return errDetailMsg == null ? "" : errDetailMsg.toString();
	}
	
	public static void setMacValidTime(int validTime) {
		// Changes the fingerprint age limit, in minutes, for every instance at once, since each
		// check reads it fresh.
		macValidTime = validTime;
	}
	
	public static void setMacReplayMapMaxNum(int maxNum) {
		// Replaces the shared replay cache, so the hashes recorded so far are forgotten. A size of
		// zero or below falls back to 10000.
		if(maxNum <= 0) {
			maxNum = macReplayMapDefaultNum;
		}

		macReplayMap = Collections.synchronizedMap(new LRUMap(maxNum));
	}
}
