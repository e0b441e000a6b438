/*
 * Pairs a UDBStatusCode with an optional exception or error message. Each constructor sets the
 * code and at most one of the two, leaving the other null. The setters can fill any field
 * afterwards.
 */
package com.duowan.udb;

public class UDBStatus {
	private UDBStatusCode statusCode;
	private Exception e;
	private String errMsg;
	
	public UDBStatus() {
	}
	
	public UDBStatus(UDBStatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public UDBStatus(UDBStatusCode statusCode, String errMsg) {
		this.statusCode = statusCode;
		this.errMsg = errMsg;
	}
	
	public UDBStatus(UDBStatusCode statusCode, Exception e) {
		this.statusCode = statusCode;
		this.e = e;
	}

	public UDBStatusCode getStatusCode() {
    	return statusCode;
    }
	public void setStatusCode(UDBStatusCode statusCode) {
    	this.statusCode = statusCode;
    }
	public Exception getE() {
    	return e;
    }
	public void setE(Exception e) {
    	this.e = e;
    }
	public String getErrMsg() {
    	return errMsg;
    }
	public void setErrMsg(String errMsg) {
    	this.errMsg = errMsg;
    }
	
	
}
