/*
 * Builds a one-line log entry from an exception's class name and message; a null message prints as
 * null, and line breaks become single spaces.
 */
package com.duowan.udb.util.exception;

public class ExceptionHelper {

	/** 一行日志：异常类名及其消息 */
	public static String getMessage4BackServLog(Exception e) {
		return String.format("%s:%s", e.getClass().getName(), String.valueOf(e.getMessage()).replaceAll("[\r\n]+", " "));
	}
}
