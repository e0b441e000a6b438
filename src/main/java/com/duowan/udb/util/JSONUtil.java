/*
 * Static helpers over org.json objects: one reads a key as a string, giving null when the key is
 * absent or JSON null; another tests whether text parses as a JSON object.
 */
package com.duowan.udb.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	
	public static void main(String[] args) throws JSONException {
		final String jsonString = "123";
	
		// "123" is not object text, so this constructor throws JSONException, which main passes
		// on.
		new JSONObject(jsonString);
	}
	
	/**
	 * 安全获取JSON字符串值方法
	 * @param jsonObj 包含JSON字符串值内容的对象
	 * @param key JSON字符串Key
	 * @return 字符串值，当值为null或不存在为null
	 */
	public static String getString(JSONObject jsonObj, String key) throws JSONException {
		
		if (jsonObj == null) {
			throw new IllegalArgumentException("jsonObj is not allow null");
		}
		
		// isNull covers both a missing key and JSONObject.NULL.
		if (jsonObj.isNull(key)) {
			// 值为null或不存在为null
			return null;
		}
		
		return jsonObj.optString(key, null);
	}

	/**
	 * 简单判断一个字符串是否为合法Json字串
	 */
	public static boolean isValidJsonString(String testString) {
		try {
			// Only object text passes; array text such as "[1]" or a bare number returns false.
			new JSONObject(testString);
		} catch (JSONException e) {
			return false;
		}
		return true;
		
	}
}
