/*
 * Stand-in for the auth server, a sign-in service that is not here. It answers from
 * auth-data.json beside this file (apps and their appkeys, AES and RSA key pairs, the SSO ACL, the
 * emergent / discard-AES / force-check flags, access tokens) and records version reports. HTTPS on
 * port 443 for the master (127.0.0.1, auth.example), the backup (127.0.0.2, auth-bak.example) or
 * both, with the certificate in stubs/auth.p12; HTTP on port 80 for version-report.example.
 * Clients reach it with -Djdk.net.hosts.file=stubs/hosts and that file as their trust store.
 * Start (as root, for the ports): java -cp ... stub.AuthServer [master|backup|both]
 */
package stub;

import com.duowan.udb.util.codec.AESHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

import org.json.JSONObject;

public class AuthServer {

	public static final String DATA_FILE = "stubs/server/stub/auth-data.json";

	/** The server's state; a test may change keys and flags here. */
	public final JSONObject data;
	public final List<String> versionReports = Collections.synchronizedList(new ArrayList<>());
	private final List<HttpServer> servers = new ArrayList<>();

	public AuthServer(boolean master, boolean backup) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/auth.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		if (master) {
			listen(HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0), tls);
		}
		if (backup) {
			listen(HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0), tls);
		}
		listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), null);
	}

	private void listen(HttpServer server, SSLContext tls) {
		if (tls != null) {
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
		}
		server.createContext("/", this::handle);
		server.start();
		servers.add(server);
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String appid = StaffServer.parseForm(exchange.getRequestURI().getRawQuery()).get("appid");
		long now = System.currentTimeMillis();
		String answer;
		try {
			switch (path) {
			case "/message/isemergentSecurekey.do":
				answer = String.valueOf(listed("emergent", appid));
				break;
			case "/message/isforcechkAccesstoken.do":
				answer = listed("forceCheck", appid) + ":" + (now + 300000);
				break;
			case "/message/isDiscardAESCookie.do":
				answer = listed("discardAES", appid) ? "1" : "0";
				break;
			case "/message/rptver.do":
				versionReports.add(exchange.getRequestURI().getQuery());
				answer = "ok";
				break;
			default:
				answer = signed(exchange, path, now);
			}
		} catch (Exception e) {
			answer = "errMsg=" + OAuth.percentEncode(e.toString());
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private boolean listed(String flag, String appid) {
		return data.getJSONArray(flag).toList().contains(appid);
	}

	/** OAuth-signed requests: consumer key appid, secret its appkey; an unknown appid gets "-1". */
	private String signed(HttpExchange exchange, String path, long now) throws Exception {
		List<OAuth.Parameter> params = OAuth.decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			params.addAll(OAuthMessage.decodeAuthorization(authorization));
		}
		OAuthMessage message = new OAuthMessage("POST", "https://" + exchange.getRequestHeaders().getFirst("Host") + path, params);
		String appid = message.getConsumerKey();
		String appkey = data.getJSONObject("apps").optString(appid, null);
		if (appkey == null) {
			return "-1";
		}
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, appid, appkey, null));
		JSONObject token = message.getToken() == null ? null : data.getJSONObject("tokens").optJSONObject(message.getToken());
		if (token != null) {
			accessor.tokenSecret = token.getString("secret");
		}
		try {
			OAuthSignatureMethod.newSigner(message, accessor).validate(message);
		} catch (OAuthException e) {
			return "errMsg=" + OAuth.percentEncode("signature refused: " + e.getMessage());
		}
		switch (path) {
		case "/message/oauth/getSecurekey.do":
			JSONObject keys = data.getJSONObject(message.getParameter("method"));
			String keyInfo = String.join(";", keys.getString("newkey"), keys.getString("oldkey"), String.valueOf(now + 900000), String.valueOf(now));
			return "securekeyinfo=" + AESHelper.encrypt(keyInfo, appkey);
		case "/message/getssoacl.do":
			JSONObject acl = data.getJSONObject("acl").optJSONObject(appid);
			if (acl == null) {
				return "errMsg=no+acl";
			}
			return "cookieacl=" + AESHelper.encrypt(String.join(";", acl.getString("version"), acl.getString("deny"), acl.getString("allow")), appkey);
		case "/message/oauth/validAccessToken.do":
			return String.valueOf(token != null && token.getString("yyuid").equals(message.getParameter("yyuid")));
		default:
			return "errMsg=unknown+request";
		}
	}

	public static void main(String[] args) throws Exception {
		String hosts = args.length > 0 ? args[0] : "both";
		new AuthServer(!"backup".equals(hosts), !"master".equals(hosts));
		System.out.println("stand-in auth server: " + hosts + ", version reports on http://version-report.example");
	}
}
