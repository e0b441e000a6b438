/*
 * Runs an embedded Jetty server whose one servlet answers every GET request. The path /login
 * builds login cookies from the query parameters and writes them on the response. Any other path
 * reads those cookies back from the request and validates them. The cookie key is either an RSA
 * private key read from a local JSON file or the current AES key fetched for this app id and app
 * key. A browser therefore calls /login first and then another path, so that the second request
 * carries the cookies the first one set.
 */
package example;

import com.duowan.udb.auth.AbstractCookienForOauth.CookieEncryptType;
import com.duowan.udb.auth.CookienForOauth;
import com.duowan.udb.auth.UdbAESKeyFresher;
import com.duowan.udb.auth.UserinfoForOauth;
import com.duowan.udb.util.RequestUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;

/**
 * The login-cookie kit in a web application: GET /login writes the login cookies, any other request validates them.
 * Run (the auth stand-in running): java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/auth.p12
 * -Djavax.net.ssl.trustStorePassword=changeit -cp ... example.LoginCookieExample PORT
 */
public class LoginCookieExample extends HttpServlet {

	/**
	 * The app id and app key serve both sides: fetching the AES key when writing and validating
	 * when reading.
	 */
	private static final String APPID = "1001";
	private static final String APPKEY = "appkey-1001-6f1c2a";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain;charset=UTF-8");
		// getRequestURI leaves out the query string, so /login?type=rsa still matches while
		// /login/ does not.
		if (req.getRequestURI().equals("/login")) {
			// Only type=rsa selects RSA; a missing or different value falls back to AES.
			boolean rsa = "rsa".equals(req.getParameter("type"));
			// The RSA cookie is written under the stand-in's private key, the AES cookie under the fetched key.
			String key = rsa ? new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/stub/auth-data.json")),
					StandardCharsets.UTF_8)).getJSONObject("rsa").getString("newprivate")
					: UdbAESKeyFresher.getInstance(APPID, APPKEY).getFirstDecodeSecKey();
			CookienForOauth cookien = new CookienForOauth(req, resp, key, rsa ? CookieEncryptType.RSA : CookieEncryptType.AES);
			// The last value is the yyuid that validation later compares with the yyuid cookie;
			// the tests refuse a mismatch.
			cookien.setOauthCookie(req.getParameter("user"), APPID, req.getParameter("token"), req.getParameter("secret"), req.getParameter("yyuid"));
			cookien.setLgnSecLevel("1");
			// The IP is the first X-Forwarded-For entry when that header is present, otherwise the
			// peer address.
			cookien.setIp(RequestUtils.getRealIp(req));
			cookien.setTimestamp(String.valueOf(System.currentTimeMillis()));
			// run() comes after every setter, so the cookies it writes carry the level, IP and
			// timestamp set above.
			cookien.run();
			resp.getWriter().println("login cookies written (" + (rsa ? "RSA" : "AES") + ") for yyuid " + req.getParameter("yyuid"));
			return;
		}
		// Validation is given only the app id and app key, never a cookie key.
		UserinfoForOauth user = new UserinfoForOauth(req, resp, APPID, APPKEY);
		PrintWriter out = resp.getWriter();
		if (user.validate()) {
			out.println("accepted: yyuid=" + user.getYyuid() + " username=" + user.getUsername() + " lgnSecLevel=" + user.getLgnSecLevel()
					+ " ip=" + user.getIp() + " timestamp=" + user.getTimestamp());
		} else {
			out.println("refused: " + user.getErrMsg());
		}
	}

	public static void main(String[] args) throws Exception {
		// The listening port is the first command-line argument.
		Server server = new Server(Integer.parseInt(args[0]));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(LoginCookieExample.class, "/*");
		server.setHandler(context);
		server.start();
		// join blocks the main thread until the server stops.
		server.join();
	}
}
