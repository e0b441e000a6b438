/*
 * Exercises the staff clients end to end against a local StaffServer started once for the class on
 * a fixed port. Each test adds its own records under distinct job codes, because records stay on
 * the shared server from one test to the next. Assertions go through UDBClient reads and
 * UDBStaffManager writes. Failure mapping is checked by pointing a definition at another port or
 * at a different RSA modulus.
 */
package com.duowan.udb;

import static org.junit.Assert.*;

import com.duowan.udb.user.UDBStaffManager;
import com.duowan.udb.user.UDBStaffOpCode;
import com.duowan.udb.user.UDBStaffOpStatus;

import java.io.InputStream;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.StaffServer;

public class StaffJobsTest {

	private static final int PORT = 18090;
	/**
	 * Started in start() and stopped in stop(); its key supplies the modulus the clients use.
	 */
	private static StaffServer server;
	private static UDBDefinition def;

	@BeforeClass
	public static void start() throws Exception {
		server = new StaffServer(PORT);
		def = definition(PORT, server.key.getProperty("modulus"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Builds a client definition for a given port and modulus with the exponent fixed at hex
	 * 10001, so a wrong port or a wrong modulus can be tested on its own.
	 */
	static UDBDefinition definition(int port, String modulus) {
		UDBDefinition def = new UDBDefinition();
		def.setHost("127.0.0.1");
		def.setPort(port);
		def.setAgentId(1);
		def.setAuthUrl("/auth");
		def.setStaffOPUrl("/staff_op");
		def.setStaffInterfaceUrl("/staff");
		def.setRsaModules(modulus);
		def.setPublicExponent("10001");
		return def;
	}

	private static StaffInfo staff(String jobCode) {
		StaffInfo staff = new StaffInfo();
		staff.setJobCode(jobCode);
		return staff;
	}

	/**
	 * Fills every searchable field from the job code; for example, T300 gives yy number yyT300,
	 * passport ppT300 and name nameT300. The test fails unless the add reports OK.
	 */
	private static StaffInfo add(String jobCode) {
		StaffInfo staff = staff(jobCode);
		staff.setRealName("name" + jobCode);
		staff.setYyNumber("yy" + jobCode);
		staff.setEmail(jobCode + "@corp.example");
		staff.setPassPort("pp" + jobCode);
		UDBStaffOpStatus status = new UDBStaffOpStatus();
		UDBStaffManager.getInstance(def).addStaff(staff, status);
		assertEquals(UDBStaffOpCode.OK, status.getUdbStaffOpCode());
		return staff;
	}

	/**
	 * Gets a fresh login token from the server's /login page; the whole response body is the
	 * token.
	 */
	private static String loginToken(String jobCode) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + PORT + "/login?job_code=" + jobCode).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void logsInByTokenFromTheLoginPage() throws Exception {
		add("T100");
		UDBStatus status = new UDBStatus();
		StaffInfo staff = UDBClient.getInstance(def).getStaffInfoByToken(loginToken("T100"), status);
		assertEquals(UDBStatusCode.SUCCESS, status.getStatusCode());
		assertEquals("T100@corp.example", staff.getEmail());
	}

	@Test
	public void listsAddedStaff() throws Exception {
		add("T200");
		add("T201");
		// The prefix filter counts only this test's two records, since records from other tests
		// remain on the server.
		assertTrue(UDBClient.getInstance(def).getStaffList().stream().filter(s -> s.getJobCode().startsWith("T20")).count() == 2);
	}

	@Test
	public void findsStaffByEachKey() {
		add("T300");
		UDBClient client = UDBClient.getInstance(def);
		// Lookup by job code ignores case, since t300 finds T300; an unknown code gives null
		// rather than an error.
		assertEquals("yyT300", client.getStaffByJobCode("t300").getYyNumber());
		assertEquals("T300", client.getStaffByYY("yyT300").getJobCode());
		assertEquals("T300", client.getStaffByEmail("T300@corp.example").getJobCode());
		assertEquals("T300", client.getStaffByPassport("ppT300").getJobCode());
		assertEquals("T300", client.getStaffByNickName("nameT300").getJobCode());
		assertNull(client.getStaffByJobCode("nobody"));
	}

	@Test
	public void grantsAndRevokesAccess() {
		add("T400");
		UDBClient client = UDBClient.getInstance(def);
		// A newly added record starts without permission, and each change is read back through a
		// fresh lookup.
		assertFalse(client.getStaffByJobCode("T400").getPermission());
		assertTrue(client.setPermission(client.getStaffByJobCode("T400"), true));
		assertTrue(client.getStaffByJobCode("T400").getPermission());
		assertTrue(client.setPermission(client.getStaffByJobCode("T400"), false));
		assertFalse(client.getStaffByJobCode("T400").getPermission());
	}

	@Test
	public void updatesStaff() {
		StaffInfo staff = add("T500");
		staff.setEmail("new500@corp.example");
		UDBStaffOpStatus status = new UDBStaffOpStatus();
		// The changed email is stored on the same record, which a lookup by the new email then
		// finds.
		UDBStaffManager.getInstance(def).updateStaff(staff, status);
		assertEquals(UDBStaffOpCode.OK, status.getUdbStaffOpCode());
		assertEquals("T500", UDBClient.getInstance(def).getStaffByEmail("new500@corp.example").getJobCode());
	}

	@Test
	public void deletesAndRemovesStaff() {
		StaffInfo staff = add("T600");
		add("T601");
		UDBStaffOpStatus status = new UDBStaffOpStatus();
		UDBStaffManager.getInstance(def).deleteStaff(staff, status);
		assertEquals(UDBStaffOpCode.OK, status.getUdbStaffOpCode());
		// deleteStaff takes a record while removeStaff takes a bare job code; both report OK on
		// the first call.
		UDBStaffManager.getInstance(def).removeStaff("T601", status);
		assertEquals(UDBStaffOpCode.OK, status.getUdbStaffOpCode());
		assertNull(UDBClient.getInstance(def).getStaffByJobCode("T600"));
		assertNull(UDBClient.getInstance(def).getStaffByJobCode("T601"));
		// Removing the same code a second time reports STAFF_NOT_FOUND instead of throwing.
		UDBStaffManager.getInstance(def).removeStaff("T601", status);
		assertEquals(UDBStaffOpCode.STAFF_NOT_FOUND, status.getUdbStaffOpCode());
	}

	@Test
	public void refusesMalformedAndUnknownTokens() throws Exception {
		try {
			UDBClient.getInstance(def).getStaffInfoByToken("abc", new UDBStatus());
			fail("a short token is refused");
		} catch (IllegalArgumentException expected) {
		}
		StaffInfo staff = add("T700");
		String token = loginToken("T700");
		// The token was issued while the record existed; after the deletion it resolves to null
		// with LOGININ_INVALID.
		UDBStaffManager.getInstance(def).deleteStaff(staff, new UDBStaffOpStatus());
		UDBStatus status = new UDBStatus();
		assertNull(UDBClient.getInstance(def).getStaffInfoByToken(token, status));
		assertEquals(UDBStatusCode.LOGININ_INVALID, status.getStatusCode());
	}

	@Test
	public void mapsServerAndNetworkFailures() throws Exception {
		add("T800");
		UDBStaffOpStatus status = new UDBStaffOpStatus();
		// A second add under an existing job code is refused as a duplicate.
		UDBStaffManager.getInstance(def).addStaff(staff("T800"), status);
		assertEquals(UDBStaffOpCode.JOBCODE_DUPLICATE, status.getUdbStaffOpCode());

		// PORT + 1 has no server here, so the connection failure comes back as a status code
		// rather than an exception.
		UDBStaffManager.getInstance(definition(PORT + 1, server.key.getProperty("modulus"))).addStaff(staff("T801"), status);
		assertEquals(UDBStaffOpCode.UDB_NETWORK_CONNECT_FAILED, status.getUdbStaffOpCode());

		// A request signed with another key is answered with the bare code 181.
		String otherModulus = new StringBuilder(server.key.getProperty("modulus")).reverse().toString();
		try {
			UDBClient.getInstance(definition(PORT, otherModulus)).getStaffList();
			fail("an unsigned list request is refused");
		} catch (Exception e) {
			// Unlike the staff-op calls, the list call throws, and its message starts with Error
			// Code: followed by the numeric AUTH_INVALID value.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error Code:" + UDBStatusCode.AUTH_INVALID.value()));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAnUnknownResponseStatus() throws Exception {
		// A well-formed envelope whose inner data carries the unknown status 999 makes parsing
		// throw IllegalArgumentException.
		UDBJSONBean.getUDBJSONBean("{\"hash\":\"h\",\"signature\":\"s\",\"signatureV2\":\"v\",\"time\":1,\"data\":\"{\\\"status\\\":999}\"}");
	}
}
