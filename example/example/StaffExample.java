/*
 * Walks one staff record through its life against a staff server on the local host. It adds the
 * record, lists everyone, looks the record up by job code, grants access, logs in through a token
 * and then deletes it. Writes go through UDBStaffManager, while reads and the permission change go
 * through UDBClient. Both clients are built from the same UDBDefinition. The login token comes
 * from the server's /login page and is then turned back into a staff record.
 */
package example;

import com.duowan.udb.StaffInfo;
import com.duowan.udb.UDBClient;
import com.duowan.udb.UDBDefinition;
import com.duowan.udb.UDBStatus;
import com.duowan.udb.user.UDBStaffManager;
import com.duowan.udb.user.UDBStaffOpStatus;

import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The staff client against the stand-in staff server: add, list, find, grant access, log in by token, delete.
 * Run: java -cp ... example.StaffExample PORT
 */
public class StaffExample {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Properties key = new Properties();
		// The RSA modulus and public exponent used for requests come from this properties file
		// rather than from code.
		try (FileReader in = new FileReader("stubs/server/stub/staff-key.properties")) {
			key.load(in);
		}
		UDBDefinition def = new UDBDefinition();
		def.setHost("127.0.0.1");
		def.setPort(port);
		def.setAgentId(1);
		def.setAuthUrl("/auth");
		def.setStaffOPUrl("/staff_op");
		def.setStaffInterfaceUrl("/staff");
		def.setRsaModules(key.getProperty("modulus"));
		def.setPublicExponent(key.getProperty("publicExponent"));

		StaffInfo staff = new StaffInfo();
		staff.setJobCode("E1001");
		staff.setRealName("Alice");
		staff.setEmail("alice@corp.example");
		staff.setYyNumber("90001");
		// One status object is reused for the add and the delete, and each operation overwrites
		// its code before it is printed.
		UDBStaffOpStatus opStatus = new UDBStaffOpStatus();
		UDBStaffManager manager = UDBStaffManager.getInstance(def);
		manager.addStaff(staff, opStatus);
		System.out.println("== added E1001: " + opStatus.getUdbStaffOpCode().name());

		UDBClient client = UDBClient.getInstance(def);
		for (StaffInfo each : client.getStaffList()) {
			System.out.println("== listed: " + each.getJobCode() + " " + each.getRealName() + " " + each.getEmail());
		}
		// The record found here, with its staff id, is the one passed to setPermission and
		// deleteStaff below.
		StaffInfo found = client.getStaffByJobCode("E1001");
		System.out.println("== found by job code: staff_id=" + found.getStaffId() + " permission=" + found.getPermission());
		System.out.println("== access granted: " + client.setPermission(found, true));

		String token;
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/login?job_code=E1001").openStream()) {
			// The whole response body is the token.
			token = new String(in.readAllBytes(), "UTF-8");
		}
		UDBStatus status = new UDBStatus();
		// The call records its outcome in status, which is printed together with the record.
		StaffInfo loggedIn = client.getStaffInfoByToken(token, status);
		System.out.println("== logged in by token: " + status.getStatusCode().name() + " " + loggedIn.getJobCode()
				+ " " + loggedIn.getEmail() + " permission=" + loggedIn.getPermission());

		manager.deleteStaff(found, opStatus);
		// The final list size shows whether the record is gone.
		System.out.println("== deleted E1001: " + opStatus.getUdbStaffOpCode().name() + ", left: " + client.getStaffList().size());
	}
}
