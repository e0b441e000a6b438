/*
 * Decodes an RSA-style OAuth cookie, taken from the request or passed in directly, into the
 * inherited oauthCookieVals fields. Both constructors tag the cookie type as RSA and fetch the key
 * holder for the appid and appkey, then decode. The holder must be set first, because decoding
 * reads both of its keys. A failure is marked through decodeSuccessFlag and an error message.
 * Decryption tries the first key by RSA, then the second key by AES or by RSA, depending on how
 * the first attempt failed.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.codec.AESHelper;
import com.duowan.udb.util.codec.rsa.RSAFactory;
import com.duowan.udb.util.string.StringUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**解读RSA方式的OAuthCookie，
 * 并对其有效性进行验证。
 * */
public class UserinfoForOauthByRSA extends AbstractUserinfoForOauth implements IUserinfoForOauth{
	/**
	 * Supplies the first and second decode keys for this appid and appkey to decoderOAuthCookie
	 * and maskUdbkey.
	 */
	private UdbRSAKeyFresher udbkeyFresher = null;
	
	/**
	 * 从请求中读取oauthcookie，并用appid、appkey对应的udbkey解读
	 * @param request
	 * @param response
	 * @param appid
	 * @param appkey
	 */
	public UserinfoForOauthByRSA(HttpServletRequest request, HttpServletResponse response, String appid,String appkey){
		super(request,response,appid, appkey);
		
		/**设置cookie的类型为RSA密钥对方式*/
		this.oauthCookieVals.touchOauthCookieTypeByRSA();
		
		/**获取udbkey*/
		udbkeyFresher = UdbRSAKeyFresher.getInstance(appid, appkey);
		
		/**解读oauthcookie内容*/
		this.decoderOAuthCookie();
	}
	
	
	/***
	 * 直接传入用户标识及oauthcookie串
	 * @param username
	 * @param yyuid
	 * @param oauthCookie 加密的oauthcookie串
	 * @param appid
	 * @param appkey
	 */
	public UserinfoForOauthByRSA(String username,long yyuid, String oauthCookie, String appid,String appkey){
		super(username,yyuid, oauthCookie, appid,appkey );
		
		/**设置cookie的值 */
		this.oauthCookieByRSA = oauthCookie;
		
		/**设置cookie的类型为RSA密钥对方式 */
		this.oauthCookieVals.touchOauthCookieTypeByRSA();
		
		/**获取udbkey*/
		udbkeyFresher = UdbRSAKeyFresher.getInstance(appid, appkey);
		
		/**解读oauthcookie内容*/
		this.decoderOAuthCookie();
	}
	
	/**
	 * 解密oauthcookie，检查其字段是否齐全
	 */
	@Override
	protected String  decoderOAuthCookie(){
		// With no cookie nothing is decoded, and the flag and error message are left unchanged.
		if(StringUtil.isEmpty(oauthCookieByRSA)){
			return null;
		}

		String cookieBody = null;
		String[] cookieFields = null;
		boolean isUsedSecondKey = false;
		try{
			/**用第一解密密钥进行解密*/
			cookieBody = RSAFactory.getRSAForPublicKey(udbkeyFresher.getFirstDecodeSecKey()).decode(oauthCookieByRSA);
			cookieFields = cookieBody.split(":");
			// Fewer than five colon-separated fields means the first key gave no usable body, so
			// the cookie is decrypted again with AES under the second key. String.split drops
			// trailing empty strings, so a body ending in empty fields also counts as short.
			if(cookieFields.length<5){
				/**字段不足时改用第二解密密钥进行解密*/
				isUsedSecondKey = true;
				cookieBody = AESHelper.decrypt(oauthCookieByRSA, udbkeyFresher.getSecondDecodeSecKey());
				cookieFields = cookieBody.split(":");
			}
		}catch(Exception e){
			 // An exception after the switch to AES means the second key failed too. An exception
			 // from the first RSA attempt instead leads to an RSA attempt with the second key.
			 if(isUsedSecondKey){
                 this.decodeSuccessFlag = false;
                 this.setErrMsg(new StringBuilder().append("[chk]oauthCookie not decoded by the recent key,").append(this.maskUdbkey()).toString());/**用第二解密密钥解密也出错，说明密钥不正确*/
			     return null;
			 }else{
			      try{/**再尝试用第二解密密钥进行解密*/
			           cookieBody = RSAFactory.getRSAForPublicKey(udbkeyFresher.getSecondDecodeSecKey()).decode(oauthCookieByRSA);
			           // This path does not recheck the field count. A short body makes the index
			           // reads below throw, which the later catch reports as invalid fields.
			           cookieFields = cookieBody.split(":");
			      }catch(Exception ee){
					 this.decodeSuccessFlag = false;
					 this.setErrMsg(new StringBuilder().append("[chk]oauthCookie not decoded by the recent key,").append(this.maskUdbkey()).toString());/**用第二解密密钥解密也出错，说明密钥不正确*/
					 return null;
				}
			 }
		}

		String username = null;
		try{
			username = cookieFields[0];
			try{/**用户名进行URLDecoder解码；失败则使用原值*/
				 username = URLDecoder.decode(username, "UTF-8");
			}catch(Exception e){
				 username = cookieFields[0];
			}
			this.oauthCookieVals.username = username.toLowerCase();
			this.oauthCookieVals.appid =  cookieFields[1];
			this.oauthCookieVals.accesstoken =  cookieFields[2];
			this.oauthCookieVals.tokensecret =  cookieFields[3];
			this.oauthCookieVals.yyuid =  cookieFields[4];

			//以下为可选字段，按长度区分是否存在
			if(cookieFields.length>6){
				this.oauthCookieVals.lgnSecLevel = cookieFields[5];
			}
			
			if(cookieFields.length>7){
				this.oauthCookieVals.ip = cookieFields[6];
			}
		
			if(cookieFields.length>8){
				this.oauthCookieVals.timestamp = cookieFields[7];
			}
			
			if(cookieFields.length>9){
				this.oauthCookieVals.mac = cookieFields[8];
			}
			
			if(cookieFields.length>10){
				this.oauthCookieVals.extinfo = cookieFields[9];
			}
			
			if(cookieFields.length>11){
				this.oauthCookieVals.isRemMe = cookieFields[10];
			}
			
			// The username is not checked here, but lgnSecLevel is.
			if(StringUtil.isEmpty(this.oauthCookieVals.appid) || StringUtil.isEmpty(this.oauthCookieVals.accesstoken) || 
					StringUtil.isEmpty(this.oauthCookieVals.tokensecret) || StringUtil.isEmpty(this.oauthCookieVals.yyuid) ||
					StringUtil.isEmpty(this.oauthCookieVals.lgnSecLevel)){
					this.decodeSuccessFlag = false;
				    this.setErrMsg("[chk]invalid oauthcookie, could be decoded by some fields is empty.");
			}
		}catch(Exception e){
			this.decodeSuccessFlag = false;
			this.setErrMsg(new StringBuilder().append("[chk]oauthCookie decoded successfully, but cookie fields invalid.").append(cookieBody).append(":")
					.append(e.getMessage())
					.toString());
		}

		// A non-null result only means some key produced a body; field failures are reported
		// through decodeSuccessFlag and the error message.
		return cookieBody;
	}

    /**
	 * Udb登录的标识 yyuid 及 oauthCookie
	 * @return
	 */
	@Override
	protected boolean checkCookieFields(){
		//yyuid与username只要有一个不为空即可
		if(StringUtil.isEmpty(this.yyuid) && StringUtil.isEmpty(this.username)){
			this.setErrMsg("[chk]identity is empty.");
			return false;
		}
 
		if(StringUtil.isEmpty(oauthCookieByRSA)){
			this.setErrMsg("[chk]oauthCookie is empty.");
			return false;
		}
		return true;
	}
	
	/**
	 * 校验oauthcookie，交由父类处理
	 * @return 校验是否通过
	 */
	@Override
	protected boolean dovalidateOAuthCookie() {
		return super.dovalidateOAuthCookie();
	}
	
	@SuppressWarnings("static-access")
	private String maskUdbkey() {
        StringBuffer sb = new StringBuffer();
		try{
		    sb.append("firstkey:");
		    // Each key shows only its characters from index 168 up to 188, behind asterisks; an
		    // empty key gives an empty part.
		    sb.append(StringUtil.isEmpty(udbkeyFresher.getFirstDecodeSecKey()) ? "" : "***" + udbkeyFresher.getFirstDecodeSecKey().substring(168, 188));
			sb.append(",secondkey:");
            sb.append(StringUtil.isEmpty(udbkeyFresher.getSecondDecodeSecKey()) ? "" : "***" + udbkeyFresher.getSecondDecodeSecKey().substring(168, 188));
		}catch(Exception e){} 
		
		return sb.toString();
	}

}
