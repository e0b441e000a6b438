/*
 * Result codes for staff requests, each pairing the integer the server returns with a Chinese
 * label; toString shows the label rather than the constant name.
 */
package com.duowan.udb.user;

public enum UDBStaffOpCode {
	
	YY_DUPLICATE(101,"YY号码重复"),
	EMAIL_DUPLICATE(102,"邮箱重复"),
	PASSPORT_DUPLICATE(103,"通行证重复"),
	JOBCODE_DUPLICATE(104,"工号重复"),
	DEPTID_NOT_EXIST(121,"部门ID不存在"),
	STAFF_NOT_FOUND(141,"找不到员工信息"),
	AUTH_INVALID(181,"无效的授权"),
	UDB_NETWORK_CONNECT_FAILED(191,"UDB网络连接失败"),
	OK(200,"添加成功");
	
	private int value;
	private String text;
	
	UDBStaffOpCode(int value,String text){
		this.value=value;
		this.text=text;
	}
	
	public int value(){
		return value;
	}
	
	@Override
	public String toString(){
		return text;
	}
	
	/**
	 * Linear search over all constants; returns null rather than throwing when no constant has the
	 * value, for example 150.
	 */
	public static UDBStaffOpCode valueof(int value){
		for(UDBStaffOpCode udbStaffOpCode:UDBStaffOpCode.values()){
			if(udbStaffOpCode.value()==value){
				return udbStaffOpCode;
			}
		}
		
		return null;
	}
}
