/*
 * Holds the current and previous secure keys for an appid/appkey pair, fetches them through the
 * subclass's queryUdbSecKey, and refreshes them on two timers. The constructor records today's
 * date and calls start. When either key is not yet usable, start tries the fetch up to ten times,
 * then schedules a regular refresh every TimerService.udbkeyFreshPeriod and an emergency refresh
 * every udbkeyEmergencyFreshPeriod. Both refreshes run through doFreshSecKey, which overwrites
 * newkey, oldkey, passTime and, if present, startTime from the returned array; callers then read
 * the keys through the two getters.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.MaskClock;
import com.duowan.udb.util.string.StringUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.util.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *@file: com.duowan.udb.auth.AbstractUdbKeyFresher.java
 */
public abstract class AbstractUdbKeyFresher {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	protected static final String curDayFormat = "yyyyMMdd";

	protected String curDay = "";
	protected String newkey = "";
	protected String oldkey = "";
	/**
	 * Compared with MaskClock.getCurtime(); the starting value -1 makes the first regular refresh
	 * fetch keys.
	 */
	protected long passTime = -1;
	protected long startTime = -1;
	protected String appid = null;
	protected String appkey = null;

	/**
	 * start runs inside this constructor, so a subclass's queryUdbSecKey is called before that
	 * subclass's own fields are initialized.
	 */
	protected AbstractUdbKeyFresher(String appid, String appkey) {
		this.appid = appid;
		this.appkey = appkey;
		// curDay lets freshSecKey recognise the first refresh of each new day.
		curDay = DateUtil.formatDate(new Date(), curDayFormat);
		start();
	}

	public String  getFirstDecodeSecKey(){
		return newkey;
	}

	public String  getSecondDecodeSecKey(){
		return oldkey;
	}

	protected synchronized void start() {
		// 如果秘钥/缓存秘钥 无效的话，需要先获取秘钥
		if (!StringUtil.isFine(newkey) || !StringUtil.isFine(oldkey)) {
			for (int i = 0; i < 10; i++) {// 重试10次
				boolean flag = freshSecKey();
				if (flag)
					break;
			}
		}
		// 计划本身任务
		scheduleMySelf(this);
	}

	protected void scheduleMySelf(final AbstractUdbKeyFresher udbkeyFresher) {
		Timer timer = new Timer();
		int period = TimerService.udbkeyFreshPeriod;// 每15分钟刷新一次securekey

		// The first run waits one full period; the key fetched by start covers that gap.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				udbkeyFresher.freshSecKey();
			}

		}, period, period);
		logger.info(String.format("TimerService start %s.scheduleMySelf#freshSecKey()", this.getClass().getName()));

		timer = new Timer();
		period = TimerService.udbkeyEmergencyFreshPeriod;// 每5分钟刷新一次emergent secure key

		// The emergency timer also waits one full period, and each run asks the service whether a
		// fetch is needed.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				udbkeyFresher.emergentFreshSecKey();
			}

		}, period, period);
		logger.info(String.format("TimerService start %s.scheduleMySelf#emergentFreshSecKey()", this.getClass().getName()));

	}

	protected synchronized boolean freshSecKey() {
		try {// 防止Throwable遗漏
			// Keys are fetched only once passTime is behind the clock. Otherwise the version is
			// reported at most once per day, when the yyyyMMdd string changes.
			if (passTime < MaskClock.getCurtime()) {
				return doFreshSecKey("normal");
			} else {// 通报字典版本
				String tCurDay = DateUtil.formatDate(new Date(), curDayFormat);// 每天第一次刷新时，上报字典版本号
				if (!this.curDay.equalsIgnoreCase(tCurDay)) {
					this.curDay = tCurDay;
					VersionTag.justReportVersion(appid, appkey);
				}
			}
		} catch (Throwable e) {
			logger.warn(String.format("KeyFresher.freshSecKey.Throwable:msg-%s", e.getMessage()), e);
		}

		// Reached after the version-report path or a caught Throwable; start's retry loop counts
		// both as success.
		return true;
	}

	protected synchronized boolean emergentFreshSecKey() {
		try {// 防止Throwable遗漏
			// A fetch happens only when the service marks this appid's key as emergent.
			if (!QueryAPIDIServiceHelper.isEmergentStateSecureKey(appid)) {
				return true;
			}
			return doFreshSecKey("emergent");
		} catch (Throwable e) {
			logger.warn(String.format("KeyFresher.emergentFreshSecKey.Throwable:msg-%s", e.getMessage()), e);
			return true;
		}
	}

	protected boolean doFreshSecKey(String freshType) {
		try {
			String[] res = queryUdbSecKey(this.appid, this.appkey,freshType);

			// A null result returns false, so start tries again.
			if (res == null) {
				logger.warn(String.format("%s.KeyFresher.freshSecKey.fail:Because result is null ,failed to get secure key for oauth.",
						freshType));
				return false;
			}

			// Fewer than three elements is thrown and caught below, so the failure is logged twice
			// and false is returned.
			if (res.length < 3) {
				logger.warn(String.format("%s.KeyFresher.freshSecKey.fail:response error oauth key,size < 3.", freshType));
				throw new ArrayIndexOutOfBoundsException("KeyFresher.freshSecKey.fail:response error oauth key,size < 3.");
			}

			// Compared before the fields are overwritten; the result is used only in the log line.
			boolean isUpdatedKey = !this.newkey.equalsIgnoreCase(res[0]);
			long freshBeforePassTime = this.passTime;
			long freshBeforeStartTime = this.startTime;

			this.newkey = res[0];
			this.oldkey = res[1];
			// res[2] must parse as a long. A NumberFormatException is caught below and returns
			// false, but newkey and oldkey have already been replaced by then.
			this.passTime = Long.valueOf(res[2]);
			// startTime is optional; with exactly three elements it keeps its previous value.
			if (res.length > 3) {
				this.startTime = Long.valueOf(res[3]);
			}
			logger.info(String.format("KeyFresher.freshSecKey.succ.[type:%s,freshBefore[passtime:%s,starttime:%s],freshAfter[passtime:%s,starttime:%s],isUpdatedKey:%s]",freshType,freshBeforePassTime,freshBeforeStartTime,this.passTime,this.startTime,isUpdatedKey));
			return true;

		} catch (Exception e) {
			logger.warn(String.format("%s.KeyFresher.freshSecKey.fail:msg-%s",freshType, e.getMessage()), e);
		}
		return false;
	}

	/**
	 * Must return at least [newkey, oldkey, passTime], with startTime as an optional fourth
	 * element. The callers here pass "normal" or "emergent" as reqType.
	 */
	protected abstract String[] queryUdbSecKey(String appid, String appkey,String reqType);

	/**
	 * Builds the same appid__appkey key format that ACLFresher uses.
	 */
	protected static String getUniqInstanceKey(String appid, String appkey) {
		return String.format("%s__%s", appid, appkey);
	}

}
