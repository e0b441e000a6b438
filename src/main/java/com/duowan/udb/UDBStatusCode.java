/*
 * Lists status codes as constants, each pairing a numeric code with a message text. value()
 * returns the number, toString returns the text, and valueof maps a number back to its constant.
 */
package com.duowan.udb;

/**
 * 本枚举类提供UDB的状态码
 * 
 */
public enum UDBStatusCode {

	USR_NOEXIST(100,"用户不存在"),
	USR_LEAVE(102,"用户离职或者被删除"),
	PASSWORD_ERROR(103,"密码类型错误"),
	ONLY_LOGIN_BY_RSA(104,"只能通过RSA令牌登录"),
	NORMAL_PWD_FIAILED_LOGIN(105,"普通密码验证失败"),
	RSA_FIAILED_LOGIN(106,"RSA令牌验证失败"),
	USR_TOO_MANY_TIME_TOLOGIN(107,"用户登录失败次数过多，请一个小时后再试"),
	USR_OUTER_DAY(108,"帐号超出有效期"),
	ILLGERAL_ARGUMENT(111,"输入参数不正确"),
	IP_NO_AUTH(112,"IP未通过验证"),
	LOGIN_INFO_OUTER_DAY(113,"你的登录信息可能已经过期，请重新登录"),
	USR_NOTINAGENT(151,"子系统不存在你的帐号，请跟管理员确认一下权限是否开通"),
	BACKEN_SERVER_CONNECT_FAILED(153,"后台通信失败"),
	LOGININ_INVALID(154,"无效的登录信息"),
	SIGN_INVALID(162,"无效的签名"),
	BAD_NETWORK(163,"网络异常"),
	TOKEN_DECRYPT_FAILED(164,"token解密异常"),
	UNKOWERROR(199,"未知的错误"),
	YY_DUPLICATE(1101,"YY号码重复"),
	EMAIL_DUPLICATE(1102,"邮箱重复"),
	PASSPORT_DUPLICATE(1103,"通行证重复"),
	JOBCODE_DUPLICATE(1104,"工号重复"),
	DEPTID_NOT_EXIST(1121,"部门ID不存在"),
	STAFF_NOT_FOUND(1141,"找不到员工信息"),
    SERVER_RESPONSE_PARSE_FAILED(1161, "HTTP查询已经过期"),
    INVALID_HTTP_PARAMETER(1171,"参数缺失"),
	AUTH_INVALID(1181,"无效的授权"),
	UDB_NETWORK_CONNECT_FAILED(1191,"UDB网络连接失败"),
	SUCCESS(200,"操作成功")
    ;

    private int value;

    private String text;

    UDBStatusCode(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int value() {
        return this.value;
    }

    /**
     * Returns the message text rather than the constant name, so printing a constant shows the
     * text; name() gives "SUCCESS".
     */
    @Override
    public String toString() {
        return this.text;
    }

    /**
     * 根据错误码返回对应的UDBStatusCode枚举，找不到时返回null
     *
     * @param value 错误码
     * @return
     */
    public static UDBStatusCode valueof(int value) {
        // Linear scan over values(). Every code is distinct, so the first match is the only one:
        // 162 gives SIGN_INVALID, and 101 falls through to null.
        for (UDBStatusCode udbStatus : UDBStatusCode.values()) {
            if (udbStatus.value() == value) {
                return udbStatus;
            }
        }
        return null;
    }
}
