/*
 * Contract for validating and reading the login cookie; the abstract implementation requires
 * validate() before most value getters.
 */
package com.duowan.udb.auth;

/**
 * oauth授权cookie解析接口<br>
 * 登录cookie解析工具类<br>
 */
public interface IUserinfoForOauth {

	boolean validate();

	String getAppid();

	String getYyuid();

	String getUsername();

	String getAccesstoken();

	String getTokensecret();
	
	String[] getAcctInfos();
	
	String getLgnSecLevel();
	
	String getIp();
	
	String getTimestamp();
	
	String getMac();
	
	String getExtinfo();
	
	String getIsRemMe();
}
