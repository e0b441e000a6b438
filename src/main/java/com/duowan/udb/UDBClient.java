package com.duowan.udb;

import com.duowan.udb.impl.UDBClientImpl;

import java.util.ArrayList;

/**
 * Every instance comes from getInstance, which always builds a new UDBClientImpl. Nothing is
 * cached or shared between calls.
 */
public abstract class UDBClient {

	/**
	 * 获取UDBClient实例
	 * 
	 * @param udbDefinition
	 * @return
	 */
	public static UDBClient getInstance(UDBDefinition udbDefinition) {
		return new UDBClientImpl(udbDefinition);
	}

	/**
	 * 解码token获取用户信息
	 * 
	 * @param token
	 * @param status
	 * @return staffInfo 用户对象实例 status 错误信息，其相关的错误值可通过UDBStatusCode枚举进行获取
	 */
	public abstract StaffInfo getStaffInfoByToken(String token, UDBStatus status);

	/**
	 * 根据用户确认更新StaffInfo里permission属性值：
	 * @param staffInfo
	 * @param permission
	 * @return 执行成功与否。
	 */
	public abstract boolean setPermission(StaffInfo staffInfo, boolean permission);

	/**
	 * 根据工号获取用户信息
	 * 
	 * @param jobCode
	 * @return StaffInfo 用户对象实例
	 */
	public abstract StaffInfo getStaffByJobCode(String jobCode);

	/**
	 * 根据YY号码获取用户信息
	 * 
	 * @param yy
	 * @return StaffInfo 用户对象实例
	 */
	public abstract StaffInfo getStaffByYY(String yy);

	/**
	 * 根据邮箱获取用户信息
	 * 
	 * @param email
	 * @return StaffInfo 用户对象实例
	 */
	public abstract StaffInfo getStaffByEmail(String email);

	/**
	 * 根据通行证获取用户信息
	 * 
	 * @param passport
	 * @return StaffInfo 用户对象实例
	 */
	public abstract StaffInfo getStaffByPassport(String passport);

	/**
	 * 根据昵称获取用户信息
	 * 
	 * @param nickName
	 * @return StaffInfo 用户对象实例
	 */
	public abstract StaffInfo getStaffByNickName(String nickName);

	/**
	 * 获取用户列表。
	 * 
	 * @return
	 * @throws Exception
	 */
	public abstract ArrayList<StaffInfo> getStaffList() throws Exception;

	/**
	 * 获取UDB自定义错误跳转页面的URL
	 * 
	 * @param udbDefinition
	 * @param errorCode
	 * @return
	 */
	public static String getErrorUrl(UDBDefinition udbDefinition, int errorCode) {
		return String.format("https://%s%s?val={\"status\":\"%d\"}",
				udbDefinition.getHost(), udbDefinition.getErrorUrl(),
				errorCode);
	}

	/**
	 * 获取UDB自定义错误跳转页面的URL
	 * 
	 * @param udbDefinition
	 * @param errorCode
	 * @return
	 */
	public static String getErrorUrl(UDBDefinition udbDefinition,
			UDBStatusCode errorCode) {
		return getErrorUrl(udbDefinition, errorCode.value());
	}

	/**
	 * 获取注销跳转页面的URL
	 * 
	 * @param udbDefinition
	 * @return
	 */
	public static String getLoginOutUrl(UDBDefinition udbDefinition) {
		// The host and logout path are joined with nothing in between, so the path must begin with
		// "/". The scheme is always https and the port field is not used.
		return String.format("https://%s%s", udbDefinition.getHost(),
				udbDefinition.getLoginOutUrl());
	}

	/**
	 * 获取UDB登录完成页面URL
	 * @param udbDefinition
	 * @return
	 */
	public static String getIndexUrl(UDBDefinition udbDefinition) {
		// The page path is fixed, and only the host comes from the definition.
		return String.format("https://%s/index.php", udbDefinition.getHost());
	}
}
