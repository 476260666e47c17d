/*
 * Exchanges a mini-program login code for session data through a GET to the jscode2session
 * endpoint. There are three variants, and all share the same request, parse and error checks. Each
 * returns null on a blank reply, on unparsable JSON, or on any reply carrying an errcode key. The
 * four-argument spAppLogin stops there and returns openid and unionid. The other two decrypt
 * encryptedData with AesCbcUtil, using the returned session_key and the caller's iv. spAppLogin
 * then reads profile fields, while wxspLoginGetPhone reads phoneNumber.
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.AesCbcUtil;
import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.log.Log;
import com.misaro.common.weixin.entity.WXSPUserEntity;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class SPAppLogin {
    private static String url = "https://api.weixin.qq.com/sns/jscode2session";

    public static WXSPUserEntity spAppLogin(String spAppId, String spSecret, String code, String grantType,
			String encryptedData, String iv) {
    	String params = "appid="+spAppId + "&secret=" + spSecret + "&js_code=" + code + "&grant_type=" + grantType;
		String res = HttpSend.getSend(url, params, "wxsp login");
		if(StringUtils.isBlank(res)) {
			Log.writeLogForNormal(Log.Err, "wxsp login api getsend fail ，return res = null");
			return null;
		}
		JSONObject json;
		try {
			json = JSONObject.fromObject(res);
		} catch (Exception e) {
			Log.writeLogForNormal(Log.Err, "wxsp login api getsend fail , json init fail , return res = " + res);
			return null;
		}
		String session_key;
		// The presence of the errcode key alone marks failure, whatever its value. A successful
		// reply is read for session_key instead.
		if(json.containsKey("errcode")) {
			String errcode = json.getString("errcode");
			String errmsg = json.getString("errmsg");
			Log.writeLogForNormal(Log.Err, "wxsp login api return errcode = "+errcode+" , errmsg = "+errmsg);
			return null;
		}else {
		 session_key = json.get("session_key").toString();
		}
		String openid = (String) json.get("openid");
		String unionid = "";
		if(json.containsKey("unionid")) {
			unionid = json.getString("unionid");
		}
		// 对encryptedData加密数据进行AES解密
		String result = AesCbcUtil.decrypt(encryptedData, session_key, iv, "UTF-8");
		if (null != result && result.length() > 0) {
			Log.writeLogForNormal(Log.INFO, "wxsp login encryptedData decode success , result = "+result);
			JSONObject userInfoJSON = JSONObject.fromObject(result);
			WXSPUserEntity userInfo = new WXSPUserEntity();
			// openId comes from the decrypted payload, not from the session reply. getString
			// throws if any of these seven keys is missing, and nothing here catches that
			// exception.
			userInfo.setOpenId(userInfoJSON.getString("openId"));
			userInfo.setNickName(userInfoJSON.getString("nickName"));
			userInfo.setGender(userInfoJSON.getString("gender"));
			userInfo.setCity(userInfoJSON.getString("city"));
			userInfo.setProvince(userInfoJSON.getString("province"));
			userInfo.setCountry(userInfoJSON.getString("country"));
			userInfo.setAvatarUrl(userInfoJSON.getString("avatarUrl"));
			// unionId is optional in the payload and is set only when present.
			if(userInfoJSON.containsKey("unionId")) {
				userInfo.setUnionId(userInfoJSON.getString("unionId"));
			}
			return userInfo;
		} else {
			Log.writeLogForNormal(Log.Err, "wxsp login encryptedData decode fail");
			return null;
		}
	}

	/**
	 * Performs the same exchange without decryption. The result holds only openid and unionid,
	 * with unionid left as "" when the reply has none.
	 */
	public static WXSPUserEntity spAppLogin(String spAppId, String spSecret, String code, String grantType) {
		String params = "appid="+spAppId + "&secret=" + spSecret + "&js_code=" + code + "&grant_type=" + grantType;
		String res = HttpSend.getSend(url, params, "wxsp login");
		if(StringUtils.isBlank(res)) {
			Log.writeLogForNormal(Log.Err, "wxsp login api getsend fail ，return res = null");
			return null;
		}
		JSONObject json;
		try {
			json = JSONObject.fromObject(res);
		} catch (Exception e) {
			Log.writeLogForNormal(Log.Err, "wxsp login api getsend fail , json init fail , return res = " + res);
			return null;
		}
		String session_key;
		if(json.containsKey("errcode")) {
			String errcode = json.getString("errcode");
			String errmsg = json.getString("errmsg");
			Log.writeLogForNormal(Log.Err, "wxsp login api return errcode = "+errcode+" , errmsg = "+errmsg);
			return null;
		}else {
			session_key = json.get("session_key").toString();
		}
		String openid = (String) json.get("openid");
		String unionid = "";
		if(json.containsKey("unionid")) {
			unionid = json.getString("unionid");
		}
		WXSPUserEntity userInfo = new WXSPUserEntity();
		userInfo.setOpenId(openid);
		userInfo.setUnionId(unionid);
		return userInfo;
	}
    public static WXSPUserEntity wxspLoginGetPhone(String spAppId, String spSecret, String code, String grantType,
			String encryptedData, String iv) {
    	String params = "appid="+spAppId + "&secret=" + spSecret + "&js_code=" + code + "&grant_type=" + grantType;
		String res = HttpSend.getSend(url, params, "wxsp login");
		if(StringUtils.isBlank(res)) {
			Log.writeLogForNormal(Log.Err, "wxsp login api getsend fail ，return res = null");
			return null;
		}
		JSONObject json;
		try {
			json = JSONObject.fromObject(res);
		} catch (Exception e) {
			Log.writeLogForNormal(Log.Err, "wxsp login api getsend fail , json init fail , return res = " + res);
			return null;
		}
		String session_key;
		if(json.containsKey("errcode")) {
			String errcode = json.getString("errcode");
			String errmsg = json.getString("errmsg");
			Log.writeLogForNormal(Log.Err, "wxsp login api return errcode = "+errcode+" , errmsg = "+errmsg);
			return null;
		}else {
		 session_key = json.get("session_key").toString();
		}
		String openid = (String) json.get("openid");
		String unionid = "";
		if(json.containsKey("unionid")) {
			unionid = json.getString("unionid");
		}
		// 对encryptedData加密数据进行AES解密
		String result = AesCbcUtil.decrypt(encryptedData, session_key, iv, "UTF-8");
		if (null != result && result.length() > 0) {
			Log.writeLogForNormal(Log.INFO, "wxsp login encryptedData decode success , result = "+result);
			JSONObject userInfoJSON = JSONObject.fromObject(result);
			// phoneNumber is required, so getString throws if the decrypted payload lacks it.
			String phone = userInfoJSON.getString("phoneNumber");
			WXSPUserEntity userInfo = new WXSPUserEntity();
			userInfo.setPhone(phone);
			// Unlike the profile variant, openid and unionid come from the session reply here.
			userInfo.setOpenId(openid);
			userInfo.setUnionId(unionid);
			return userInfo;
		} else {
			Log.writeLogForNormal(Log.Err, "wxsp login encryptedData decode fail");
			return null;
		}
	}
	public static void main(String[] args) {
	}
}
