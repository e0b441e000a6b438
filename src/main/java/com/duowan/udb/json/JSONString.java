/*
 * Lets a type supply its own JSON text through toJSONString.
 */
package com.duowan.udb.json;

public interface JSONString {
	String toJSONString();
}
