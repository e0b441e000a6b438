/*
 * Plain settings holder for a client: server host and port, agentId, several URL paths, and the
 * RSA modulus and exponent as strings, each with a getter and setter and no checks. UDBClient's
 * static URL builders read host, errorUrl and loginOutUrl from it.
 */
package com.duowan.udb;

public class UDBDefinition {
	
	private String authUrl;
	private String loginOutUrl;
	private String staffOPUrl;
	private String staffInterfaceUrl;
	

	public String getLoginOutUrl() {
		return loginOutUrl;
	}
	public void setLoginOutUrl(String loginOutUrl) {
		this.loginOutUrl = loginOutUrl;
	}
	public String getAuthUrl() {
		return authUrl;
	}
	
	public void setStaffOPUrl(String staffOPUrl) {
		this.staffOPUrl = staffOPUrl;
	}
	public String getStaffOPUrl() {
		return staffOPUrl;
	}
	
	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}
	private int agentId;
	private String host;
	private int port;
	private String rsaModules;
	private String publicExponent;
	private String errorUrl;
	 
	public int getAgentId() {
		return agentId;
	}
	public void setAgentId(int agentId) {
		this.agentId = agentId;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getRsaModules() {
		return rsaModules;
	}
	public void setRsaModules(String rsaModules) {
		this.rsaModules = rsaModules;
	}
	public String getPublicExponent() {
		return publicExponent;
	}
	public void setPublicExponent(String publicExponent) {
		this.publicExponent = publicExponent;
	}
	public String getErrorUrl() {
		return errorUrl;
	}
	public void setErrorUrl(String errorUrl) {
		this.errorUrl = errorUrl;
	}
	public String getStaffInterfaceUrl() {
    	return staffInterfaceUrl;
    }
	public void setStaffInterfaceUrl(String staffInterfaceUrl) {
    	this.staffInterfaceUrl = staffInterfaceUrl;
    }
	
}
