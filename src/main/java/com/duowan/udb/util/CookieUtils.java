/*
 * Reads, writes and deletes cookies on servlet requests and responses. Every setter funnels into
 * the seven-argument setCookie. It picks the domain, adds a P3P header, then either writes a raw
 * Set-Cookie header with httponly or hands a Cookie object to the servlet API. Deletion writes an
 * empty value with maxAge 0.
 */
package com.duowan.udb.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie工具类
 */
public class CookieUtils
{
	
    /**
     * The two short overloads reject an empty name or a null value with NullPointerException, and
     * always pass httpOnly as false.
     */
    public static void setCookie (String name, String value, int maxAge, HttpServletRequest  request, HttpServletResponse  response)
    {
        if (isEmpty(name))
        {
            throw new NullPointerException("cookie名称不能为空.");
        }

        if (value == null)
        {
            throw new NullPointerException("cookie值不能为空.");
        }
        
        boolean httpOnly = false;//默认不要httpOnly

        setCookie(name, value, maxAge, httpOnly, request, response);
    }
    
    public static void setCookie (String name, String value, HttpServletRequest  request,HttpServletResponse  response)
    {
        if (isEmpty(name))
        {
            throw new NullPointerException("cookie名称不能为空.");
        }

        if (value == null)
        {
            throw new NullPointerException("cookie值不能为空.");
        }
        boolean httpOnly = false;//默认不要httpOnly
        setCookie(name, value, -1/*-1表示关闭浏览器cookie就没了*/, httpOnly, request, response); 
    }
    
    /**
     * Uses the parent domain that getDomain derives, not the exact host.
     */
    public static void setCookie (String name, String value, int maxAge, boolean httpOnly, HttpServletRequest request, HttpServletResponse response){
    	setCookie(name, value, maxAge, httpOnly, false, request, response);
    }
    
    /**
     * 
     * @param name
     * @param value
     * @param maxAge
     * @param httpOnly
     * @param isCurDomain 为true时只设置到当前请求的域名，否则设置到大域 */
    public static void setCookie (String name, String value, int maxAge, boolean httpOnly, boolean isCurDomain, HttpServletRequest  request, HttpServletResponse  response)
    {
    	// With isCurDomain false, a host a.b.c yields .b.c.
    	String serverName = request.getServerName();
        String domain = "";
        if(isCurDomain){
        	domain = serverName;
        }else{
        	domain = getDomain(serverName);
        }
        
        
        //cookie被拦截问题，
        String p3p = "CP=\"CURa ADMa DEVa PSAo PSDo OUR BUS UNI PUR INT DEM STA PRE COM NAV OTC NOI DSP COR\"";
        // Added on every call, whichever branch writes the cookie.
        response.addHeader("P3P", p3p);
        
        if(httpOnly){
        	String cookieContent = null;
        	Calendar calendar = null;
        	// A maxAge of -1 gives a session cookie with no expires. A maxAge of 0 gives an empty
        	// value that expired a day ago. Any other value, negatives included, sets expires to
        	// now plus that many seconds, so 3600 gives one hour ahead.
        	switch(maxAge){
        	     case -1:
        		      cookieContent = String.format(httpOnlyOnlineAliveCKFormat, name, value, domain);/*会话cookie，不设置expires*/
        		 break;
        	     case 0:
        		      calendar = Calendar.getInstance();
 				      calendar.add(Calendar.DAY_OF_MONTH, -1);
        		      cookieContent = String.format(httpOnlyCKFormat, name, "", dateGMTFormat.get().format(calendar.getTime()), domain);
        		 break;
        		 default:
        			 calendar = Calendar.getInstance();
        			 calendar.add(Calendar.SECOND, maxAge);
        		     cookieContent = String.format(httpOnlyCKFormat, name, value, dateGMTFormat.get().format(calendar.getTime()), domain);
					 System.out.println(dateGMTFormat.get().format(calendar.getTime()));
        		 break;
        	}
        	
        	response.addHeader("Set-Cookie", cookieContent);
        }else{
        	Cookie cookie = new Cookie(name, value);
            // In the servlet API, -1 makes a session cookie and 0 deletes it; the path is always
            // the root.
            cookie.setMaxAge(maxAge);
            cookie.setPath("/");
            cookie.setDomain(domain);//这个domain很重要，所以要从request中获取
            response.addCookie(cookie);
        }
    }
    
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter, fixed to GMT and
     * English month names.
     */
    protected static ThreadLocal<DateFormat> dateGMTFormat = new ThreadLocal<DateFormat>(){
		@Override
		protected DateFormat initialValue() {
			SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format;
		}
    };
    
    protected static String httpOnlyCKFormat = "%s=%s;expires=%s;path=/;domain=%s;httponly";
    
    //会话期内有效的cookie，不带expires
    protected static String httpOnlyOnlineAliveCKFormat = "%s=%s;path=/;domain=%s;httponly";
    
    /**
     * 调用此方法获取domain
     * 取第一个.及其之后的部分作为domain。例bbs.example.com作为域名，则取.example.com
     * A host with no parent domain below the top level (localhost, example.com) keeps its own name.
     */
	public static String getDomain(String serverName) {
		int index = serverName.indexOf(".");
		// Equal first and last dot positions mean at most one dot, as in a.b or a bare host, and
		// the name is kept. Otherwise everything from the first dot is returned, so x.a.b gives
		// .a.b.
		if (index == serverName.lastIndexOf(".")) {
			return serverName;
		}
		return serverName.substring(index);
	}
    
    
    /**
     * 获取cookie
     * @param name
     * @param request
     * @return
     */
	public static String getCookie (String name, HttpServletRequest request)
    {
   	if (isEmpty(name))
        {
            throw new NullPointerException("cookie名称不能为空.");
        }

        Cookie[] cookies = request.getCookies();
        if (cookies == null)
        {
            return null;
        }

        for (int i = 0; i < cookies.length; i++)
        {
            // Names match ignoring case and the first match wins. The method returns null when no
            // cookies were sent or none match.
            if (name.equalsIgnoreCase(cookies[i].getName()))
            {
                return cookies[i].getValue();
            }
        }

        return null;
    }
    


	public static void deleteCookie(String name, HttpServletRequest request, HttpServletResponse response)
    {
        if (isEmpty(name)) {
            throw new NullPointerException("cookie名称不能为空.");
        }

        // Deletes through the non-httponly path, with maxAge 0 on the parent domain.
        setCookie(name, "", 0, false, request, response);
    }
	
	public static void deleteCookie(String name, boolean isCurDomain, HttpServletRequest request, HttpServletResponse response)
    {
        if (isEmpty(name)) {
            throw new NullPointerException("cookie名称不能为空.");
        }
        // isCurDomain should match how the cookie was set, or its domain differs and the cookie is
        // not dropped.
        setCookie(name, "", 0, false, isCurDomain, request, response);
    }
	
	 private static boolean isEmpty (String str)
	    {
	        if ((str == null) || str.length() == 0)
	        {
	            return true;
	        }

	        return false;
	    }
}
