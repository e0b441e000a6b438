/*
 * Holds the library's version text and reports it with the appid on each call, ignoring any
 * failure.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.http.HttpUtils;

public class VersionTag {
	
	public static final  String version = "1.8.7-20160808";
	
	
	/**
	 * 上报客户端版本，失败时忽略
	 * @param appid
	 * @param appkey
	 */
	public static void justReportVersion(String appid, String appkey){
		int timeout = 3000;
		String url = "http://version-report.example/message/rptver.do?appid=%s&type=%s&version=%s&lang=java";
		try{
			 // The placeholders take the appid, a fixed type label and the version, in that order.
			 HttpUtils.doGet(String.format(url, appid, "udb-client",version),timeout, timeout);
		}catch(Exception e){}
	}

}
