/*
 * Drives the full login-cookie cycle against a local AuthServer. login() writes cookies with
 * CookienForOauth into a mock response and copies the live ones into a fresh mock request.
 * UserinfoForOauth then validates that request for a given app id. Tests vary the cipher, the key
 * generation, the app id, the token and the timestamp. Keys and app keys come from the server's
 * data so that writer and validator agree. Tests that depend on ACL data loaded in the background
 * poll with await first.
 */
package com.duowan.udb.auth;

import static org.junit.Assert.*;

import com.duowan.udb.auth.AbstractCookienForOauth.CookieEncryptType;
import com.duowan.udb.util.CookieUtils;
import com.duowan.udb.util.EncryptUtils;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stub.AuthServer;

public class CookieLoginTest {

	/**
	 * Shared with KeyAclTokenTest so both classes use the same app entry in the server data.
	 */
	private static final String APPID = KeyAclTokenTest.APPID;
	private static final String APPKEY = KeyAclTokenTest.APPKEY;
	private static final String LOGIN_IP = "192.0.2.10";
	private static AuthServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new AuthServer(true, true);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 50 times, 100 ms apart, so about five seconds in all. On timeout it returns
		// quietly and leaves the following assertion to fail.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	private static String aesKey(boolean first) {
		UdbAESKeyFresher fresher = UdbAESKeyFresher.getInstance(APPID, APPKEY);
		// First is the current key and second the previous one, matching newkey and oldkey as
		// KeyAclTokenTest checks.
		return first ? fresher.getFirstDecodeSecKey() : fresher.getSecondDecodeSecKey();
	}

	private static String rsaKey(boolean first) {
		// The RSA cookie is written under a private key taken directly from the server data,
		// current or previous.
		return server.data.getJSONObject("rsa").getString(first ? "newprivate" : "oldprivate");
	}

	/** Writes the login cookies as a login servlet does, and returns the browser's next request. */
	private static MockHttpServletRequest login(CookieEncryptType type, String key, String appid, String token, long timestamp) {
		MockHttpServletRequest request = request(LOGIN_IP);
		MockHttpServletResponse response = new MockHttpServletResponse();
		CookienForOauth cookien = new CookienForOauth(request, response, key, type);
		// The secret is built from the token minus its first six characters; for example,
		// token-50001 gives secret-50001, so each token has its own secret.
		cookien.setOauthCookie("Alice", appid, token, "secret-" + token.substring(6), "50001");
		cookien.setLgnSecLevel("2");
		cookien.setIp(LOGIN_IP);
		cookien.setTimestamp(String.valueOf(timestamp));
		cookien.setMac("device-mac-0001");
		cookien.run();
		MockHttpServletRequest next = request(LOGIN_IP);
		// Cookies with max age 0 are deletions, so only the cookies the login actually sets reach
		// the next request.
		next.setCookies(Arrays.stream(response.getCookies()).filter(c -> c.getMaxAge() != 0).toArray(Cookie[]::new));
		return next;
	}

	private static MockHttpServletRequest login(CookieEncryptType type, String key) {
		return login(type, key, APPID, "token-50001", System.currentTimeMillis());
	}

	private static MockHttpServletRequest request(String remoteAddr) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("www.app.example");
		// Enhanced validation compares this peer address with the IP stored in the cookie.
		request.setRemoteAddr(remoteAddr);
		return request;
	}

	private static UserinfoForOauth userinfo(MockHttpServletRequest request, String appid) {
		// The app key is looked up in the server data for the validating app id, which may differ
		// from the app id inside the cookie.
		return new UserinfoForOauth(request, new MockHttpServletResponse(), appid, server.data.getJSONObject("apps").getString(appid));
	}

	@Test
	public void aesCookieIsWrittenThenValidated() {
		UserinfoForOauth user = userinfo(login(CookieEncryptType.AES, aesKey(true)), APPID);
		assertTrue(user.getErrMsg(), user.validate());
		assertEquals("50001", user.getYyuid());
		// The user name is written in mixed case and comes back lower-cased.
		assertEquals("alice", user.getUsername());
		assertEquals("token-50001", user.getAccesstoken());
		assertEquals(LOGIN_IP, user.getIp());
	}

	@Test
	public void rsaCookieWithLoginSecurityLevelIsWrittenThenValidated() {
		MockHttpServletRequest request = login(CookieEncryptType.RSA, rsaKey(true));
		// An RSA login sets no oauthCookie; its value travels in udb_oar instead, as the next test
		// reads.
		assertNull(CookieUtils.getCookie("oauthCookie", request));
		UserinfoForOauth user = userinfo(request, APPID);
		assertTrue(user.getErrMsg(), user.validate());
		assertEquals("2", user.getLgnSecLevel());
		assertEquals("device-mac-0001", user.getMac());
	}

	@Test
	public void cookieValuesPassedWithoutARequestAreValidated() {
		String aes = CookieUtils.getCookie("oauthCookie", login(CookieEncryptType.AES, aesKey(true)));
		String rsa = CookieUtils.getCookie("udb_oar", login(CookieEncryptType.RSA, rsaKey(true)));
		// These constructors take the user name, the yyuid and the raw AES or RSA cookie value
		// directly, with null for the unused one.
		assertTrue(new UserinfoForOauth("alice", 50001, aes, null, APPID, APPKEY).validate());
		assertTrue(new UserinfoForOauth(null, 50001, null, rsa, APPID, APPKEY).validate());
		// The same RSA value checked against yyuid 50002 fails, so the yyuid passed in must match
		// the one inside the cookie.
		assertFalse(new UserinfoForOauth(null, 50002, null, rsa, APPID, APPKEY).validate());
	}

	@Test
	public void enhancedValidationChecksExpiryLoginIpAndDeviceMac() {
		// 600000 ms is ten minutes, so a five-minute limit refuses the cookie and a fifteen-minute
		// limit accepts it.
		long tenMinutesAgo = System.currentTimeMillis() - 600000;
		MockHttpServletRequest request = login(CookieEncryptType.AES, aesKey(true), APPID, "token-50001", tenMinutesAgo);
		assertFalse(userinfo(request, APPID).validateEnhanceN(5, false));
		assertTrue(userinfo(request, APPID).validateEnhanceN(15, true));

		// A peer address sharing the login IP's first three parts still passes, while one sharing
		// none fails.
		request.setRemoteAddr("192.0.2.99");
		assertTrue(userinfo(request, APPID).validateEnhance());
		request.setRemoteAddr("198.51.100.7");
		assertFalse(userinfo(request, APPID).validateEnhance());
		String t = String.valueOf(System.currentTimeMillis());
		// The mac proof is the SHA-1 of the device mac followed by the current time, sent as JSON
		// together with that time.
		String userMac = "{\"m\":\"" + EncryptUtils.getSHA1("device-mac-0001" + t) + "\",\"t\":\"" + t + "\"}";
		assertTrue(userinfo(request, APPID).validateEnhanceN(0, true, userMac));
		UserinfoForOauth replayed = userinfo(request, APPID);
		// Presenting the same proof a second time is refused as a replay, so each value is
		// accepted only once.
		assertFalse(replayed.validateEnhanceN(0, true, userMac));
		assertTrue(replayed.getErrMsg(), replayed.getErrMsg().contains("consumemac replay"));
	}

	@Test
	public void cookieUnderThePreviousKeyIsAcceptedThroughTheSecondKey() {
		assertTrue(userinfo(login(CookieEncryptType.AES, aesKey(false)), APPID).validate());
		assertTrue(userinfo(login(CookieEncryptType.RSA, rsaKey(false)), APPID).validate());
		// A key that is neither the current nor the previous one produces a cookie the validator
		// refuses.
		assertFalse(userinfo(login(CookieEncryptType.AES, "not-a-current-key"), APPID).validate());
	}

	@Test
	public void yyuidThatDiffersFromTheCookieIsRefused() {
		MockHttpServletRequest request = login(CookieEncryptType.AES, aesKey(true));
		Cookie[] cookies = request.getCookies();
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals("yyuid")) {
				// Only the plain yyuid cookie is altered while the encrypted cookie still holds
				// 50001, so the mismatch is caught.
				cookie.setValue("50002");
			}
		}
		request.setCookies(cookies);
		UserinfoForOauth user = userinfo(request, APPID);
		assertFalse(user.validate());
		assertTrue(user.getErrMsg(), user.getErrMsg().contains("yyuid not equal"));
	}

	@Test
	public void cookieOfAnotherAppidFollowsTheAcl() throws Exception {
		ACLFresher acl = ACLFresher.getInstance(APPID, APPKEY);
		// Waits until the ACL has loaded and shows 2001 as denied before relying on it.
		await(() -> !acl.ssoACLChk("2001").isAllow());
		long now = System.currentTimeMillis();
		// A cookie issued for app 1002 is accepted by app 1001, while one issued for 2001 is
		// refused with the ACL's reason.
		assertTrue(userinfo(login(CookieEncryptType.AES, aesKey(true), "1002", "token-50001", now), APPID).validate());
		UserinfoForOauth denied = userinfo(login(CookieEncryptType.AES, aesKey(true), "2001", "token-50001", now), APPID);
		assertFalse(denied.validate());
		assertTrue(denied.getErrMsg(), denied.getErrMsg().contains("denySSOAppidSet"));
	}

	@Test
	public void withDiscardAesOnlyTheRsaCookieCounts() throws Exception {
		ACLFresher acl = ACLFresher.getInstance("1003", server.data.getJSONObject("apps").getString("1003"));
		// App 1003 is set to discard AES cookies, so the test waits until the fresher reports
		// that.
		await(acl::isDiscardAESCookie);
		long now = System.currentTimeMillis();
		MockHttpServletRequest aesOnly = login(CookieEncryptType.AES, aesKey(true), "1003", "token-50001", now);
		assertFalse(userinfo(aesOnly, "1003").validate());
		MockHttpServletRequest both = login(CookieEncryptType.RSA, rsaKey(true), "1003", "token-50001", now);
		// The cookies are replaced by the AES cookie from the first login, the RSA cookie from the
		// second and the yyuid, so both kinds are present at once.
		both.setCookies(new Cookie("oauthCookie", CookieUtils.getCookie("oauthCookie", aesOnly)),
				new Cookie("udb_oar", CookieUtils.getCookie("udb_oar", both)), new Cookie("yyuid", "50001"));
		UserinfoForOauth user = userinfo(both, "1003");
		// Validation that failed with the AES cookie alone succeeds once the RSA cookie is
		// present.
		assertTrue(user.getErrMsg(), user.validate());
		assertEquals("2", user.getLgnSecLevel());
	}

	@Test
	public void forcedCheckRefusesATokenOfAnotherYyuid() {
		long now = System.currentTimeMillis();
		// App 1004 forces a token check: token-50001 matches yyuid 50001, but token-50002 belongs
		// to another yyuid and is refused.
		assertTrue(userinfo(login(CookieEncryptType.AES, aesKey(true), "1004", "token-50001", now), "1004").validate());
		UserinfoForOauth user = userinfo(login(CookieEncryptType.AES, aesKey(true), "1004", "token-50002", now), "1004");
		assertFalse(user.validate());
		assertTrue(user.getErrMsg(), user.getErrMsg().contains("valid accesstoken failed"));
	}
}
