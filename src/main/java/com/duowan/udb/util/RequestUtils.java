/*
 * Extracts client addresses from a servlet request: one address to take as the caller's, and the
 * full set of addresses the request mentions.
 */
package com.duowan.udb.util;

import com.duowan.udb.util.string.StringUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {

	/** X-Forwarded-For中的第一个地址，没有时取对端地址 */
	public static String getRealIp(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtil.isFine(forwarded)) {
			// Only the first comma-separated entry counts, trimmed; for example, "a, b" gives "a".
			// A blank header falls through to the peer address.
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/** 请求中出现的全部客户端地址：X-Forwarded-For各项、X-Real-IP及对端地址 */
	public static Set<String> getClientIpSet(HttpServletRequest request) {
		// LinkedHashSet keeps the header order and drops repeats, so an address seen twice appears
		// once.
		Set<String> ipSet = new LinkedHashSet<String>();
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtil.isFine(forwarded)) {
			for (String ip : forwarded.split(",")) {
				if (StringUtil.isFine(ip)) {
					ipSet.add(ip.trim());
				}
			}
		}
		String realIp = request.getHeader("X-Real-IP");
		if (StringUtil.isFine(realIp)) {
			ipSet.add(realIp.trim());
		}
		// The peer address is added last and unconditionally, so the set is never empty.
		ipSet.add(request.getRemoteAddr());
		return ipSet;
	}
}
