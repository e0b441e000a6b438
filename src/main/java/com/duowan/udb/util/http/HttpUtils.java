/*
 * Performs a blocking HTTP GET and returns the body as UTF-8 text, or throws IOException.
 */
package com.duowan.udb.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * GET请求，返回响应正文；连接失败、超时或非200响应时抛出IOException
	 */
	public static String doGet(String url, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Timeouts must be set before getResponseCode, because that call opens the connection.
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any status other than 200, 204 included, becomes an IOException carrying the URL
				// and the code.
				throw new IOException(String.format("GET %s returned %d", url, conn.getResponseCode()));
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the response declares.
			return body.toString("UTF-8");
		} finally {
			// disconnect runs on every path, the error paths included.
			conn.disconnect();
		}
	}
}
