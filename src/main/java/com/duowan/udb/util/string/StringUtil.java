/*
 * Provides null and blank checks for strings. isEmpty treats "  " as non-empty while isFine treats
 * it as blank, so choose by whether whitespace counts.
 */
package com.duowan.udb.util.string;

public class StringUtil {

	/** null或空串 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** 非null且不全是空白 */
	public static boolean isFine(String str) {
		return str != null && str.trim().length() > 0;
	}
}
