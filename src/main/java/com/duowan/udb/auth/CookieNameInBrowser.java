/*
 * Cookie names shared by the generators and the reader; cookieValDiscard "*" is the username value
 * that marks it as discarded.
 */
package com.duowan.udb.auth;

/**
 * cookie常量接口
 */
public interface CookieNameInBrowser {

	static final String username = "username";
	static final String password = "password";
	static final String osinfo = "osinfo";
	static final String yyuid = "yyuid";
	static final String oauthCookieByAES = "oauthCookie";
	static final String acctinfo4Lgn = "udb_l";
	static final String accttoken4Lgn = "udb_n";
	static final String credit4Lgn = "udb_c";
	static final String oauthCookieByRSA = "udb_oar";
	static final String cookieValDiscard = "*";
}
