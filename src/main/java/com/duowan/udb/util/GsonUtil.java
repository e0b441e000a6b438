/*
 * Hands out a single Gson created once; Gson is thread-safe, so every caller shares it.
 */
package com.duowan.udb.util;

import com.google.gson.Gson;

public class GsonUtil {

	private static final Gson gson = new Gson();

	public static Gson getGson() {
		return gson;
	}
}
