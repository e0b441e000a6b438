/*
 * Carries one call's HTTP status, UDB status and response body text. The two extra setUdbStatus
 * overloads build a fresh UDBStatus from a code and an optional message, replacing any status set
 * before.
 */
package com.duowan.udb;

public class UDBResponse {
	private int httpStatus;
	private UDBStatus udbStatus;
	private String htmlContent;
	public int getHttpStatus() {
    	return httpStatus;
    }
	public void setHttpStatus(int httpStatus) {
    	this.httpStatus = httpStatus;
    }
	public UDBStatus getUdbStatus() {
    	return udbStatus;
    }
	public void setUdbStatus(UDBStatus udbStatus) {
    	this.udbStatus = udbStatus;
    }
	public void setUdbStatus(UDBStatusCode statusCode,String errmsg){
		this.udbStatus=new UDBStatus(statusCode, errmsg);
	}
	public void setUdbStatus(UDBStatusCode statusCode){
		this.udbStatus=new UDBStatus(statusCode);
	}
	public String getHtmlContent() {
    	return htmlContent;
    }
	public void setHtmlContent(String htmlContent) {
    	this.htmlContent = htmlContent;
    }
	
	
	
	
}
