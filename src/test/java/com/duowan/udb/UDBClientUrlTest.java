/*
 * Checks URL building in UDBClient and the JSONUtil string helpers without any server.
 */
package com.duowan.udb;

import static org.junit.Assert.*;

import com.duowan.udb.util.JSONUtil;

import org.json.JSONObject;
import org.junit.Test;

public class UDBClientUrlTest {

	@Test
	public void buildsThePageUrls() {
		UDBDefinition def = new UDBDefinition();
		def.setHost("udb.corp.example");
		def.setErrorUrl("/error.php");
		def.setLoginOutUrl("/logout.php");
		// The error URL is https plus the host plus the path, with the status embedded as JSON
		// text that is not URL-encoded.
		assertEquals("https://udb.corp.example/error.php?val={\"status\":\"154\"}", UDBClient.getErrorUrl(def, 154));
		// The enum overload gives the same URL as its numeric value, so LOGININ_INVALID is 154.
		assertEquals(UDBClient.getErrorUrl(def, 154), UDBClient.getErrorUrl(def, UDBStatusCode.LOGININ_INVALID));
		assertEquals("https://udb.corp.example/logout.php", UDBClient.getLoginOutUrl(def));
		// No index URL was set, yet the path /index.php is produced.
		assertEquals("https://udb.corp.example/index.php", UDBClient.getIndexUrl(def));
	}

	@Test
	public void readsJsonStringsSafely() {
		JSONObject json = new JSONObject("{\"name\":\"a\",\"none\":null,\"count\":3}");
		assertEquals("a", JSONUtil.getString(json, "name"));
		assertNull(JSONUtil.getString(json, "absent"));
		// A JSON null reads as Java null, the same as an absent key, and a number reads as its
		// text.
		assertNull(JSONUtil.getString(json, "none"));
		assertEquals("3", JSONUtil.getString(json, "count"));
		assertTrue(JSONUtil.isValidJsonString("{\"a\":1}"));
		// Only JSON objects count as valid; arrays and bare numbers do not.
		assertFalse(JSONUtil.isValidJsonString("[1]"));
		assertFalse(JSONUtil.isValidJsonString("123"));
	}
}
