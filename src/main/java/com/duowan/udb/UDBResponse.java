package com.duowan.udb;

/**
 * Holds an HTTP status next to a UDB status. Either one can be set without the other.
 */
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
	/**
	 * Each overload builds a new UDBStatus and replaces the earlier one.
	 */
	public void setUdbStatus(UDBStatusCode statusCode,String errmsg){
		UDBStatus udbStatus=new UDBStatus(statusCode, errmsg);
		this.udbStatus=udbStatus;
	}
	public void setUdbStatus(UDBStatusCode statusCode){
		UDBStatus udbStatus=new UDBStatus(statusCode);
		this.udbStatus=udbStatus;
	}
	public String getHtmlContent() {
    	return htmlContent;
    }
	public void setHtmlContent(String htmlContent) {
    	this.htmlContent = htmlContent;
    }
	
	
	
	
}
