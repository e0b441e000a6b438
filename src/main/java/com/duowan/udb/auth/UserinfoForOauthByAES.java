/*
 * Decodes the older AES oauth cookie into its colon-separated fields and supplies the field checks
 * used by the inherited validation flow. Decoding runs in each constructor, before validate, and
 * tries two keys from UdbAESKeyFresher in turn, so a cookie encrypted under either key can be
 * read. Decoding errors are not thrown: they clear decodeSuccessFlag and store a message through
 * setErrMsg, with the keys shown only in masked form.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.codec.AESHelper;
import com.duowan.udb.util.string.StringUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 1.0版的cookiekey是AES加密串； 能自动鉴别应用中的新的UDB登录态cookie且通过登录态合法性验证的实现类。
 * 注意：如果应用已经不依赖"username:yyuid:accesstoken:tokensecret"中的accesstoken和tokensecret，
 * 且明确身份是否有权限，仅校验身份是否登录的实现类；
 * 
 */
public class UserinfoForOauthByAES extends AbstractUserinfoForOauth implements IUserinfoForOauth{
	private UdbAESKeyFresher udbkeyFresher = null;
	
	/**
	 * 建议使用此构造函数，同时将request,response,appid,appkey传入。
	 */
	public UserinfoForOauthByAES(HttpServletRequest request, HttpServletResponse response, String appid, String appkey) {
		super(request, response, appid, appkey);
		
		oauthCookieVals.touchOauthCookieTypeByAES();
		udbkeyFresher = UdbAESKeyFresher.getInstance(appid, appkey);
		decoderOAuthCookie();	// 并未做任何合法性验证
	}
	
	/**
	 * 需手动取username、yyuid参数。请优先考虑使用UserinfoForOauthByAES(HttpServletRequest request, HttpServletResponse response, String appid, String appkey)
	 */
	public UserinfoForOauthByAES(String username, long yyuid, String oauthCookie, String appid, String appkey) {
		super(username, yyuid, oauthCookie, appid, appkey);
		
		// Stores the passed cookie in oauthCookieByAES, the field that decoderOAuthCookie
		// decrypts.
		oauthCookieByAES = oauthCookie;
		oauthCookieVals.touchOauthCookieTypeByAES();
		udbkeyFresher = UdbAESKeyFresher.getInstance(appid, appkey);
		decoderOAuthCookie();
	}
	
	/**
	 * 解密oauthCookie：先用第一个key解密，解密失败或解出的字段少于5个时，再用第二个key解密。
	 * 
	 * (保留的是明文串，非对外可解的cookie串)
	 */
	@Override
	protected String decoderOAuthCookie() {
		if (StringUtil.isEmpty(oauthCookieByAES)) {	
			return null; // 空时优先走2.0的udb_oar
		}

		String cookieBody = null;
		String[] cookieFields = null;
		boolean isUsedSecondKey = false;
		
		try {
			// If the first key's decrypt yields fewer than 5 fields or throws, the second key is
			// tried. A failure under the second key ends decoding, with decodeSuccessFlag false
			// and null returned.
			cookieBody = AESHelper.decrypt(oauthCookieByAES, udbkeyFresher.getFirstDecodeSecKey());
			cookieFields = cookieBody.split(":");
			if (cookieFields.length < 5) {
				// Marks that the second key is now in use, so an exception from this decrypt is
				// not retried again in the catch below.
				isUsedSecondKey = true;
				cookieBody = AESHelper.decrypt(oauthCookieByAES, udbkeyFresher.getSecondDecodeSecKey());
				cookieFields = cookieBody.split(":");
			}
		} catch (Exception e) {
			if (isUsedSecondKey) {
				this.decodeSuccessFlag = false;
				setErrMsg(new StringBuilder("oauthCookie not decoded by the recent key,").append(maskUdbkey()).toString());
				return null;
			}
			
			try {
				cookieBody = AESHelper.decrypt(oauthCookieByAES, udbkeyFresher.getSecondDecodeSecKey());
				cookieFields = cookieBody.split(":");
			} catch (Exception e1) {
				this.decodeSuccessFlag = false;
				setErrMsg(new StringBuilder("oauthCookie not decoded by the recent key,").append(maskUdbkey()).toString());
				return null;
			}
		}

		try {
			String username = null;

			// Field order is username, appid, accesstoken, tokensecret, yyuid. If the second key
			// yields fewer than 5 fields, this indexing throws, and the outer catch reports the
			// error along with the decrypted body.
			username = cookieFields[0];
			try {
				// The username is URL-decoded as UTF-8 when possible, otherwise kept raw, and
				// lowercased either way.
				username = URLDecoder.decode(username, "UTF-8");
			} catch (Exception e) {
				username = cookieFields[0]; // restore
			}
			
			oauthCookieVals.username = username.toLowerCase();
			oauthCookieVals.appid = cookieFields[1];
			oauthCookieVals.accesstoken = cookieFields[2];
			oauthCookieVals.tokensecret = cookieFields[3];
			oauthCookieVals.yyuid = cookieFields[4];
			// Each optional field is read only when the array is longer than one past its index. A
			// 7-field body sets lgnSecLevel from index 5 but not ip from index 6, which needs 8
			// fields.
			if (cookieFields.length > 6) {
				oauthCookieVals.lgnSecLevel = cookieFields[5];
			}
			if (cookieFields.length > 7) {
				oauthCookieVals.ip = cookieFields[6];
			}
			if (cookieFields.length > 8) {
				oauthCookieVals.timestamp = cookieFields[7];
			}
			if (cookieFields.length > 9) {
				oauthCookieVals.mac = cookieFields[8];
			}
			if (cookieFields.length > 10) {
				oauthCookieVals.extinfo = cookieFields[9];
			}
			if (cookieFields.length > 11) {
				oauthCookieVals.isRemMe = cookieFields[10]; // 是否勾选的是'记住我'
			}

			// If any of the four required fields is empty, decodeSuccessFlag is cleared, but the
			// body is still returned.
			if (StringUtil.isEmpty(oauthCookieVals.appid) 
					|| StringUtil.isEmpty(oauthCookieVals.accesstoken) 
					|| StringUtil.isEmpty(oauthCookieVals.tokensecret) 
					|| StringUtil.isEmpty(oauthCookieVals.yyuid)) {
				this.decodeSuccessFlag = false;
				setErrMsg("invalid oauthcookie, could be decoded by some fields is empty.");
			}
		} catch (Exception e) {
			this.decodeSuccessFlag = false;
			setErrMsg(new StringBuilder("oauthCookie decoded successfully, but cookie fields invalid.")
					.append(cookieBody).append(":")
					.append(e.getMessage()).toString());
		}
		
		return cookieBody;
	}

	@Override
	protected boolean checkCookieFields() {
		// Fails only when both yyuid and username are empty, or when the cookie itself is empty.
		if (StringUtil.isEmpty(yyuid) && StringUtil.isEmpty(username)) {
			setErrMsg("identity is empty.");
			return false;
		}
		if (StringUtil.isEmpty(oauthCookieByAES)) {
			setErrMsg("oauthCookie is empty.");
			return false;
		}
		return true;
	}
	
	/**
	 * 校验oauth cookie，直接使用父类的实现
	 */
	@Override
	protected boolean dovalidateOAuthCookie() {
		return super.dovalidateOAuthCookie();
	}
	
	/**
	 * 取前8位的key，masked方式显示，避出现key被人从日志中窃取的情况
	 */
	private String maskUdbkey() {
		// Shows at most the first 8 characters of each key followed by ***. Any exception, such as
		// one from a key shorter than 8 characters, is swallowed and the text built so far is
		// returned.
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("firstkey:");
			sb.append(StringUtil.isEmpty(udbkeyFresher.getFirstDecodeSecKey()) ? "" : udbkeyFresher.getFirstDecodeSecKey().substring(0, 8) + "***");
			sb.append(",secondkey:");
			sb.append(StringUtil.isEmpty(udbkeyFresher.getSecondDecodeSecKey()) ? "" : udbkeyFresher.getSecondDecodeSecKey().substring(0, 8) + "***");
		} catch (Exception e) {
			;
		}
		return sb.toString();
	}
}
