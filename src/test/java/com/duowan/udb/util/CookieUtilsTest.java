package com.duowan.udb.util;

import static org.junit.Assert.*;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockCookie;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CookieUtilsTest {

	private final MockHttpServletRequest request = new MockHttpServletRequest();
	private final MockHttpServletResponse response = new MockHttpServletResponse();

	{
		request.setServerName("www.app.example");
	}

	@Test
	public void setsPlainCookieOnTheParentDomain() {
		CookieUtils.setCookie("yyuid", "42", 600, request, response);
		Cookie cookie = response.getCookie("yyuid");
		assertEquals("42", cookie.getValue());
		assertEquals(".app.example", cookie.getDomain());
		assertEquals("/", cookie.getPath());
		assertEquals(600, cookie.getMaxAge());
		assertFalse(cookie.isHttpOnly());
		assertEquals(".example.com", CookieUtils.getDomain("bbs.example.com"));
		assertEquals("example.com", CookieUtils.getDomain("example.com"));
		assertEquals("localhost", CookieUtils.getDomain("localhost"));
	}

	@Test
	public void writesHttpOnlyHeadersForSessionAndExpiringCookies() {
		CookieUtils.setCookie("session", "s", -1, true, request, response);
		CookieUtils.setCookie("lasting", "l", 3600, true, request, response);
		MockCookie session = (MockCookie) response.getCookie("session");
		MockCookie lasting = (MockCookie) response.getCookie("lasting");
		assertTrue(session.isHttpOnly() && lasting.isHttpOnly());
		assertEquals(".app.example", session.getDomain());
		assertNull(session.getExpires());
		long expiresIn = lasting.getExpires().toEpochSecond() - System.currentTimeMillis() / 1000;
		assertTrue(expiresIn > 3500 && expiresIn <= 3600);
	}

	@Test
	public void getsAndDeletesCookies() {
		request.setCookies(new Cookie("Username", "alice"));
		assertEquals("alice", CookieUtils.getCookie("username", request));
		assertNull(CookieUtils.getCookie("other", request));
		CookieUtils.deleteCookie("username", request, response);
		assertEquals(0, response.getCookie("username").getMaxAge());
		assertEquals("", response.getCookie("username").getValue());
	}
}
