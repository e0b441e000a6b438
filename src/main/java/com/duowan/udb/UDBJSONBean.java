/*
 * Turns a signed response text into a bean. hash, signature, signatureV2 and time come from the
 * top level. status comes from the "data" member, which is read as a string and parsed again, and
 * staffInfo comes from StaffInfo.getStaffInfo run on the same whole text. The raw data text is
 * kept as well. A missing key throws JSONException, and an unknown status code throws
 * IllegalArgumentException.
 */
package com.duowan.udb;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class UDBJSONBean {

	private UDBStatusCode status;
	private String hash;
	private String signature;
    private String signatureV2;
	private Date time;
	private StaffInfo staffInfo;
	private String dataJsonString;
	public static UDBJSONBean getUDBJSONBean(String jsonString) throws JSONException {
		JSONObject rootJson = null;
		JSONObject dataJson = null;

		rootJson = new JSONObject(jsonString);

		String hash = rootJson.getString("hash");
		String signature = rootJson.getString("signature");
        String signatureV2 = rootJson.getString("signatureV2");
		String dataJsonString = rootJson.getString("data");
		dataJson = new JSONObject(dataJsonString);
		int status = dataJson.getInt("status");
		// new Date(long) reads the number as milliseconds since the epoch, so a value given in
		// seconds would land in January 1970.
		Date time = new Date(rootJson.getLong("time"));
		// May be null when "staff_info" is absent or JSON null, so getStaffInfo() on the bean can
		// return null.
		StaffInfo staffInfo = StaffInfo.getStaffInfo(jsonString);

		UDBJSONBean authResult = new UDBJSONBean();
		authResult.setHash(hash);
		authResult.setSignature(signature);
        authResult.setSignatureV2(signatureV2);
		authResult.setStaffInfo(staffInfo);
		authResult.setStatus(status);
		authResult.setTime(time);
		authResult.setDateString(dataJsonString);
		return authResult;
	}
	
	public UDBStatusCode getStatus() {
    	return status;
    }
	public void setStatus(UDBStatusCode status) {
    	this.status = status;
    }
	/**
	 * valueof gives null for unlisted codes, so 200 becomes SUCCESS while 999 throws
	 * IllegalArgumentException.
	 */
	public void setStatus(int status) {
		this.status = UDBStatusCode.valueof(status);
		if (this.status==null) {
			throw new IllegalArgumentException("status is invaid");
		}
    }
	public String getHash() {
    	return hash;
    }
	public void setHash(String hash) {
    	this.hash = hash;
    }
	
	/**
	 * Despite its name, this pair holds the raw "data" JSON text.
	 */
	public String getDateString() {
    	return dataJsonString;
    }
	public void setDateString(String dataJsonString) {
    	this.dataJsonString = dataJsonString;
    }
	
	
	public String getSignature() {
    	return signature;
    }
	public void setSignature(String signature) {
    	this.signature = signature;
    }

    public String getSignatureV2() {
        return signatureV2;
    }
    public void setSignatureV2(String signatureV2) {
        this.signatureV2 = signatureV2;
    }

	public Date getTime() {
    	return time;
    }

	public void setTime(Date time) {
    	this.time = time;
    }
	public StaffInfo getStaffInfo() {
    	return staffInfo;
    }

	public void setStaffInfo(StaffInfo staffInfo) {
    	this.staffInfo = staffInfo;
    }
}
