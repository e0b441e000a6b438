/*
 * Keeps one SSO access-control snapshot for each appid/appkey pair, refreshes it on a timer, and
 * decides whether an appid read from a cookie may use compatible SSO. getInstance looks in a
 * shared LRU pool under a key that joins appid and appkey, and it builds and registers a new
 * instance only when none exists and the pool holds fewer than 50. The constructor starts a timer
 * that calls fresh at once and then every TimerService.udbAclFreshPeriod. fresh replaces the deny
 * set, the allow set, the AES-discard flag and the version with the values from
 * QueryAPIDIServiceHelper.queryACL. ssoACLChk reads those fields and checks the deny set before
 * the allow set.
 */
package com.duowan.udb.auth;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *@info: 记录顶级域名下特定APPID应用下的访问控件
 *
 *<br>
 *@file: com.duowan.udb.auth.ACLFresher.java
 */
public class ACLFresher{

	// 是否废弃AES方式的兼容SSO
	private boolean isDiscardAESCookie = false; 

	private String appid = null;
	private String appkey = null;

	// 顶级域名下不允许兼容SSO的应用列表
	private Set<String> denySSOAppidSet = null;

	// 顶级域名下只允许兼容SSO的应用列表
	private Set<String> allowSSOAppidSet = null;

	// 最后一次查询的版本信息
	private String lastQueryVersion = "";

	/**
	 * Caps the number of pooled instances and also sets the LRUMap capacity, so
	 * getInstanceWithLock refuses a new pair before the map would ever evict one.
	 */
	private static final int maxSize = 50;

	/**
	 * Private, so instances come only from getInstanceWithLock; each one starts its own refresh
	 * timer here, before it is put in the pool.
	 */
	private ACLFresher(String appid, String appkey) {
		this.appid = appid;
		this.appkey = appkey;
		scheduleMySelf(this);
	}

	private static LRUMap aclFresherInstancePool = new LRUMap(maxSize);

	public synchronized static ACLFresher getInstance(String appid, String appkey) {
		// Fast path that returns the pooled instance for this pair without building a new one.
		ACLFresher aclFresher = (ACLFresher) aclFresherInstancePool.get(getUniqInstanceKey(appid,appkey));
		if (aclFresher != null) {
			return aclFresher;
		}
		return getInstanceWithLock(appid, appkey);
	}

	protected synchronized static ACLFresher getInstanceWithLock(String appid, String appkey) {
		// Repeats the lookup so that a pair is never built twice.
		ACLFresher aclFresher = (ACLFresher) aclFresherInstancePool.get(getUniqInstanceKey(appid,appkey));
		if (aclFresher == null) {
			// A full pool throws RuntimeException instead of evicting; with 50 pairs registered,
			// any new appid/appkey fails.
			if (aclFresherInstancePool.size() >= maxSize) {
				throw new RuntimeException(String.format(
						"your system contains more udb[appid,appkey],please decrease them.[maxsize=%s in %s]", maxSize,
						ACLFresher.class.getName()));
			} else {
				aclFresher = new ACLFresher(appid, appkey);
				aclFresherInstancePool.put(getUniqInstanceKey(appid,appkey), aclFresher);
			}
		}
		return aclFresher;
	}

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private void fresh() {
		try {
			// lastQueryVersion is sent with the query. A null result leaves every current setting
			// unchanged.
			QueryAPIDIServiceHelper.ACLEntity resObj = QueryAPIDIServiceHelper.queryACL(appid, appkey, lastQueryVersion);
			if (resObj != null) {
				isDiscardAESCookie = resObj.isDiscardAESCookie();
				denySSOAppidSet = resObj.getDenySSOAppidSet();
				allowSSOAppidSet = resObj.getAllowSSOAppidSet();
				lastQueryVersion = resObj.getLastQueryVersion();
				logger.info(String.format("ACLFresher#fresh ok:%s", resObj));
			}
		} catch (Throwable e) {
			// Every Throwable is only logged, so the timer thread keeps running and the previous
			// settings stay in force.
			logger.warn(String.format("ACLFresher#fresh fail:%s", e.getMessage()));
		}
	}

	protected void scheduleMySelf(final ACLFresher aclFresher) {
		Timer timer = new Timer();
		// A delay of 0 runs the first refresh at once on the timer thread. Until a refresh
		// succeeds, both sets are null and every check passes.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				aclFresher.fresh();
			}

		}, 0, TimerService.udbAclFreshPeriod);
		logger.info(String.format("TimerService start %s.scheduleMySelf#fresh()", this.getClass().getName()));
	}

	private static String getUniqInstanceKey(String appid, String appkey) {
		// For example, appid "a1" and appkey "k" give "a1__k".
		return String.format("%s__%s", appid, appkey);
	}

	public boolean isDiscardAESCookie() {
		return isDiscardAESCookie;
	}

	/**
	 *@param appidInCookie 当前cookie中获取的appid
	 */
	public SSOAllowChkResult ssoACLChk(String appidInCookie){
		// The result starts as allowed with reason "ok" and is returned unchanged when both checks
		// pass.
		SSOAllowChkResult result = new SSOAllowChkResult();
		//fail fast
		if(!isPassDenySSOChk(appidInCookie)){
			result.setAllow(false);
			// The reason names the appid and lists the whole deny set, for example
			// "appidInCookie[7] belongs to denySSOAppidSet[7, 9]".
			result.setUnAlowReason(new StringBuilder("appidInCookie[").append(appidInCookie).append("] belongs to denySSOAppidSet").append(convert2String(denySSOAppidSet)).toString());
			return result;
		}
		if(!isPassAllowSSOChk(appidInCookie)){
			result.setAllow(false);
			result.setUnAlowReason(new StringBuilder("appidInCookie[").append(appidInCookie).append("] not belongs to allowSSOAppidSet").append(convert2String(allowSSOAppidSet)).toString());
			return result;
		}
		return result;
	}

	private boolean isPassDenySSOChk(String appidInCookie){
		boolean isPass = true;
		// A null or empty deny set denies nothing. The entries "all" or "ALL" deny every appid, so
		// {"ALL"} blocks "123".
		if(denySSOAppidSet != null && denySSOAppidSet.size() > 0 ){
			//denySSOAppids中包含all或者ALL时，需检查所有cookie合法性
			if(denySSOAppidSet.contains(appidInCookie) || denySSOAppidSet.contains("all") || denySSOAppidSet.contains("ALL")){
				isPass = false;
			}
		}
		return isPass;
	}

	private String convert2String(Set<String> appidSet){
		String ret = "[]";
		// A null set and an empty set both print as "[]".
		if(appidSet != null && appidSet.size() > 0){
			ret = appidSet.toString();
		}
		return ret;
	}

	/**
	 * @param appidInCookie
	 * @return 是否在allowSSOApps列表中,allowSSOAppids为空或者allowSSOAppids包含all/ALL
	 */
	private boolean isPassAllowSSOChk(String appidInCookie){
		boolean isPass = true;
		// A null or empty allow set lets every appid through. Otherwise the appid must be listed,
		// or the set must contain "all" or "ALL"; for example {"5"} passes "5" and blocks "7".
		if(allowSSOAppidSet != null && allowSSOAppidSet.size() > 0 ){
			if(!allowSSOAppidSet.contains(appidInCookie) && !allowSSOAppidSet.contains("all") && !allowSSOAppidSet.contains("ALL")){
				isPass = false;
			}
		}
		return isPass;
	}

	/**
	 *@info: SSO访问结果
	 *
	 *<br>
	 *@file: com.duowan.udb.auth.ACLFresher.SSOAllowChkResult.java
	 */
	public static class SSOAllowChkResult{
		boolean isAllow = true;
		String unAlowReason = "ok";
		public boolean isAllow() {
			return isAllow;
		}
		public void setAllow(boolean isAllow) {
			this.isAllow = isAllow;
		}
		public String getUnAlowReason() {
			return unAlowReason;
		}
		public void setUnAlowReason(String unAlowReason) {
			this.unAlowReason = unAlowReason;
		}

	}
}
