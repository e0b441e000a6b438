/*
 * Reads the system clock in epoch milliseconds through one static method.
 */
package com.duowan.udb.util;

public class MaskClock {

	/** 当前时间，毫秒 */
	public static long getCurtime() {
		return System.currentTimeMillis();
	}
}
