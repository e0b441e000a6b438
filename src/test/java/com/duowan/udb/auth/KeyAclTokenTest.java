/*
 * Checks the background data sources that cookie validation relies on, all served by a local
 * AuthServer. These are the AES and RSA key freshers with current and previous keys, emergency key
 * refresh and fallback to a backup host. The SSO ACL, the forced token-check flag and direct token
 * validation are checked too. Some tests change the server data or restart the server, and those
 * changes persist for later tests in the class.
 */
package com.duowan.udb.auth;

import static org.junit.Assert.*;

import com.duowan.universal.login.client.OAuthClientException;
import com.duowan.universal.login.client.ReqHostManager;
import com.duowan.universal.login.client.YYSecCenterOpenWSInvoker;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.AuthServer;

public class KeyAclTokenTest {

	static final String APPID = "1001";
	static final String APPKEY = "appkey-1001-6f1c2a";
	private static AuthServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new AuthServer(true, true);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void keyFreshersFetchFirstAndSecondKeys() {
		// The freshers must return exactly the newkey and oldkey the server holds, as first and
		// second keys.
		JSONObject aes = server.data.getJSONObject("aes");
		JSONObject rsa = server.data.getJSONObject("rsa");
		assertEquals(aes.getString("newkey"), UdbAESKeyFresher.getInstance(APPID, APPKEY).getFirstDecodeSecKey());
		assertEquals(aes.getString("oldkey"), UdbAESKeyFresher.getInstance(APPID, APPKEY).getSecondDecodeSecKey());
		assertEquals(rsa.getString("newkey"), UdbRSAKeyFresher.getInstance(APPID, APPKEY).getFirstDecodeSecKey());
		assertEquals(rsa.getString("oldkey"), UdbRSAKeyFresher.getInstance(APPID, APPKEY).getSecondDecodeSecKey());
	}

	@Test
	public void emergentRefreshPicksUpARotatedKey() {
		UdbAESKeyFresher fresher = UdbAESKeyFresher.getInstance(APPID, APPKEY);
		JSONObject aes = server.data.getJSONObject("aes");
		String first = aes.getString("newkey");
		// The server data is rotated in place, so the current key becomes the previous one.
		aes.put("oldkey", first).put("newkey", "rotated-aes-key");
		assertTrue(fresher.emergentFreshSecKey());
		// Without the app id in the emergent list, the refresh succeeds but keeps the old key.
		assertEquals(first, fresher.getFirstDecodeSecKey());
		server.data.getJSONArray("emergent").put(APPID);
		// Once the app id is listed, the refresh fetches the rotated pair.
		assertTrue(fresher.emergentFreshSecKey());
		assertEquals("rotated-aes-key", fresher.getFirstDecodeSecKey());
		assertEquals(first, fresher.getSecondDecodeSecKey());
	}

	@Test
	public void keyRequestIsRetriedOnTheBackupHost() throws Exception {
		// With the main server down and only the backup running, a normal refresh must still
		// succeed and load the backup's key.
		server.stop();
		AuthServer backup = new AuthServer(false, true);
		try {
			assertTrue(UdbAESKeyFresher.getInstance(APPID, APPKEY).doFreshSecKey("normal"));
			assertEquals(backup.data.getJSONObject("aes").getString("newkey"), UdbAESKeyFresher.getInstance(APPID, APPKEY).getFirstDecodeSecKey());
			// The host manager then reports that it is no longer on the master host.
			assertFalse(ReqHostManager.getInstance().isMasterHost());
		} finally {
			backup.stop();
			// The main server is restarted in finally so later tests find it running.
			server = new AuthServer(true, true);
		}
	}

	@Test
	public void unknownAppidOrWrongAppkeyFetchesNoKey() {
		// Both an unknown app id and a wrong app key for a known id must raise
		// OAuthClientException.
		for (String[] app : new String[][] { { "9999", APPKEY }, { APPID, "wrong-appkey" } }) {
			try {
				QueryAPIDIServiceHelper.getSecureKeyAES(app[0], app[1], "normal");
				fail("no key for " + app[0] + "/" + app[1]);
			} catch (OAuthClientException expected) {
			}
		}
	}

	@Test
	public void aclFresherLoadsTheSsoAcl() throws Exception {
		ACLFresher acl = ACLFresher.getInstance(APPID, APPKEY);
		// Uses the same polling as await in CookieLoginTest, allowing up to five seconds for the
		// ACL to load.
		for (int i = 0; i < 50 && acl.ssoACLChk("2001").isAllow(); i++) {
			Thread.sleep(100);
		}
		assertFalse(acl.ssoACLChk("2001").isAllow());
		assertTrue(acl.ssoACLChk("2001").getUnAlowReason().contains("denySSOAppidSet"));
		// 3001 is denied as well, while 1002 is allowed.
		assertFalse(acl.ssoACLChk("3001").isAllow());
		assertTrue(acl.ssoACLChk("1002").isAllow());
	}

	@Test
	public void readsTheForcedAccessTokenCheckFlag() {
		assertTrue(WhethForceChkAcctokenFresher.isForceCheckAccesstoken("1004"));
		assertFalse(WhethForceChkAcctokenFresher.isForceCheckAccesstoken("1002"));
	}

	@Test
	public void validatesAnAccessTokenAgainstItsYyuid() throws Exception {
		assertTrue(YYSecCenterOpenWSInvoker.validAccessTokenByYyuid(APPID, APPKEY, "token-50001", "secret-50001", "50001"));
		assertFalse(YYSecCenterOpenWSInvoker.validAccessTokenByYyuid(APPID, APPKEY, "token-50001", "secret-50001", "50002"));
	}
}
