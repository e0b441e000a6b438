/*
 * Holds one staff member's profile as strings plus two flags, permission and isDelete. The static
 * getStaffInfo parses a JSON response text and finds its "data" member, which may arrive as a
 * nested object or as a string holding JSON. It takes the "staff_info" object from that member,
 * copies a fixed set of keys into a new instance and derives permission from "is_alive".
 * UDBJSONBean.getUDBJSONBean calls it on the whole response text, and toString lists every field
 * declared on the runtime class by reflection, one per line.
 */
package com.duowan.udb;

import org.json.JSONException;
import org.json.JSONObject;
import com.duowan.udb.util.JSONUtil;

import java.lang.reflect.Field;

public class StaffInfo {
	private String staffId; //用户id
	private String company;
	private String deptId;//部门id
	private String deptName;//部门名
	private String jobCode;
	private String superJobCode;//上级工号
	private String email;
	private String yyNumber;
	private String passPort;
	private String nickName;
	private String realName;
	private String genDer;
	private String birthday;
	private String tel;
	private String mobile;
	private String lastLoginTime;
	private String lastLoginIp;
	private String failureLoginTime;
	private String failureRetryTime;
	private String loginExpireDate;
	private String originalName;
	private String remark; //备注
	private String redirectUrl;
	
	/**
	 * Starts false. getStaffInfo sets it true only when "is_alive" is "yes", and setPermission can
	 * overwrite it afterwards.
	 */
	private boolean permission = false;//用户是否具有合法权限;
    /**
     * getStaffInfo never sets this, so a parsed instance reports false until setDelete is called.
     */
    private boolean isDelete;//用户是否被删除；
	
	public String getDeptId() {
    	return deptId;
    }

	public void setDeptId(String deptId) {
    	this.deptId = deptId;
    }
	

	public boolean getPermission() {
    	return permission;
    }

	public void setPermission(boolean permission) {
    	this.permission = permission;
    }

	public String getSuperJobCode() {
    	return superJobCode;
    }

	public void setSuperJobCode(String superJobCode) {
    	this.superJobCode = superJobCode;
    }

	public boolean isDelete() {
    	return isDelete;
    }

	public void setDelete(boolean isDelete) {
    	this.isDelete = isDelete;
    }

	public String getStaffId() {
    	return staffId;
    }

	public void setStaffId(String staffId) {
    	this.staffId = staffId;
    }

	public String getCompany() {
    	return company;
    }

	public void setCompany(String company) {
    	this.company = company;
    }

	public String getJobCode() {
    	return jobCode;
    }

	public void setJobCode(String jobCode) {
    	this.jobCode = jobCode;
    }

	public String getEmail() {
    	return email;
    }

	public void setEmail(String email) {
    	this.email = email;
    }

	public String getYyNumber() {
    	return yyNumber;
    }

	public void setYyNumber(String yyNumber) {
    	this.yyNumber = yyNumber;
    }

	public String getPassPort() {
    	return passPort;
    }

	public void setPassPort(String passPort) {
    	this.passPort = passPort;
    }

	public String getNickName() {
    	return nickName;
    }

	public void setNickName(String nickName) {
    	this.nickName = nickName;
    }

	public String getRealName() {
    	return realName;
    }

	public void setRealName(String realName) {
    	this.realName = realName;
    }

	public String getGenDer() {
    	return genDer;
    }

	public void setGenDer(String genDer) {
    	this.genDer = genDer;
    }

	public String getBirthday() {
    	return birthday;
    }

	public void setBirthday(String birthday) {
    	this.birthday = birthday;
    }

	public String getTel() {
    	return tel;
    }

	public void setTel(String tel) {
    	this.tel = tel;
    }

	public String getMobile() {
    	return mobile;
    }

	public void setMobile(String mobile) {
    	this.mobile = mobile;
    }

	public String getLastLoginTime() {
    	return lastLoginTime;
    }

	public void setLastLoginTime(String lastLoginTime) {
    	this.lastLoginTime = lastLoginTime;
    }

	public String getLastLoginIp() {
    	return lastLoginIp;
    }

	public void setLastLoginIp(String lastLoginIp) {
    	this.lastLoginIp = lastLoginIp;
    }

	public String getFailureLoginTime() {
    	return failureLoginTime;
    }

	public void setFailureLoginTime(String failureLoginTime) {
    	this.failureLoginTime = failureLoginTime;
    }

	public String getFailureRetryTime() {
    	return failureRetryTime;
    }

	public void setFailureRetryTime(String failureRetryTime) {
    	this.failureRetryTime = failureRetryTime;
    }

	public String getLoginExpireDate() {
    	return loginExpireDate;
    }

	public void setLoginExpireDate(String loginExpireDate) {
    	this.loginExpireDate = loginExpireDate;
    }

	public String getRemark() {
		return remark;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getdeptName() {
		return deptName;
	}
	
	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}
	

	/**
	 * 将json字符串的data转换成StaffInfo对象
	 * 
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static StaffInfo getStaffInfo(String jsonString)
			throws JSONException {
		JSONObject rootJson = null;
		JSONObject dataJson = null;
		JSONObject staffJson = null;

		// Malformed text makes this constructor throw JSONException, which passes to the caller
		// unchanged.
		rootJson = new JSONObject(jsonString);

		// data可能是JSON对象，也可能是JSON字符串
		if (rootJson.get("data").getClass().getName()
				.compareToIgnoreCase(rootJson.getClass().getName()) == 0) {
			dataJson = (JSONObject) rootJson.get("data");
		} else {
			String dataJsonString = rootJson.getString("data");
			dataJson = new JSONObject(dataJsonString);

		}

        // isNull is true both when "staff_info" is absent and when it holds JSON null, so the
        // caller gets null instead of an exception and must check for it.
        if (dataJson.isNull("staff_info")) { // staff_info为NULL时返回null
            return null;
        }
		// Reached only with a present, non-null value; if that value is not an object,
		// getJSONObject throws JSONException.
		staffJson = dataJson.getJSONObject("staff_info");

		// 填充StaffInfo值
		String staffId = JSONUtil.getString(staffJson, "staff_id");
		String company = JSONUtil.getString(staffJson, "company");
		String jobCode = JSONUtil.getString(staffJson, "job_code");
		String email = JSONUtil.getString(staffJson, "email");
		String yyNumber = JSONUtil.getString(staffJson, "yy");
		String passPort = JSONUtil.getString(staffJson, "passport");
		String nickName = JSONUtil.getString(staffJson, "nickname");
		String realName = JSONUtil.getString(staffJson, "realname");
		String deptName = JSONUtil.getString(staffJson, "dept_name");
		String lastLoginIp = JSONUtil.getString(staffJson, "last_login_ip");
        String originalName=JSONUtil.getString(staffJson, "original_name");
        String isAlive = JSONUtil.getString(staffJson, "is_alive");

		StaffInfo staffInfo = new StaffInfo();
		staffInfo.setStaffId(staffId);
		staffInfo.setCompany(company);
		staffInfo.setJobCode(jobCode);
		staffInfo.setEmail(email);
		staffInfo.setYyNumber(yyNumber);
		staffInfo.setPassPort(passPort);
		staffInfo.setNickName(nickName);
		staffInfo.setRealName(realName);
		staffInfo.setOriginalName(originalName);
		staffInfo.setLastLoginIp(lastLoginIp);
		staffInfo.setDeptName(deptName);
		
		// The match ignores case, so "yes" or "YES" grants permission, while "no", any other text
		// or a null value leaves it false.
		if (isAlive != null && isAlive.compareToIgnoreCase("yes") == 0) {
			staffInfo.setPermission(true);
		}else {
			staffInfo.setPermission(false);
    	}

		return staffInfo;
	}

	@Override
	public String toString() {
		String res = "";
		// getDeclaredFields on the runtime class includes private fields but not inherited ones,
		// and its array has no guaranteed order, so the output order can vary.
		Field [] fields = this.getClass().getDeclaredFields(); //获取对象的属性
		for(int i = 0; i < fields.length; i++){
			String name = fields[i].getName(); //获取属性的名字
			try {
	            // Each field adds a "name=value" line, with null printed as "null", e.g.
	            // "staffId=42\npermission=false\n". A field whose read throws is silently left out
	            // of the result.
	            res += name + "=" + fields[i].get(this) + "\n";
            }
            catch (Exception e) {
            }
		}
		return res;
	}
	
}
