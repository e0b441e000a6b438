/*
 * Mutable holder that the staff manager writes its result code into; the code stays null until it
 * is set.
 */
package com.duowan.udb.user;

public class UDBStaffOpStatus {
	
	private UDBStaffOpCode udbStaffOpCode;

	public UDBStaffOpCode getUdbStaffOpCode() {
		return udbStaffOpCode;
	}

	public void setUdbStaffOpCode(UDBStaffOpCode udbStaffOpCode) {
		this.udbStaffOpCode = udbStaffOpCode;
	}
}
