/*
 * Turns epoch milliseconds into date-time text in the JVM's default time zone, creating a new
 * formatter on every call.
 */
package com.duowan.udb.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** 毫秒时间格式化为 yyyy-MM-dd HH:mm:ss */
	public static String getTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
