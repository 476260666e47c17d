/*
 * Exchanges a web-authorization code for a user access token by sending one GET to the oauth2
 * endpoint and copying the JSON reply into an AccessTokenImplEntity; the class keeps no state
 * between calls.
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.log.Log;
import com.misaro.common.weixin.entity.AccessTokenImplEntity;

import java.util.Calendar;

import net.sf.json.JSONObject;

/**
 * @Title: 工具类--GetAccessTokenUser.java
 * @Description 网页授权接口
 */
public class GetAccessTokenUser {

	private static String url = "https://api.weixin.qq.com/sns/oauth2/access_token";

	private static String refreshUrl = "https://api.weixin.qq.com/sns/oauth2/refresh_token";

	/**
	 * 通过code换取网页授权accessToken，出错时返回空的实体
	 * 
	 * @param appId
	 * @param appSecret
	 * @param grant_type
	 * @param code
	 * @return
	 */
	public static AccessTokenImplEntity getAccessTokenInfo(String appId, String appSecret, String grant_type, String code) {
		String res = HttpSend.getSend(url, "appid=" + appId + "&secret=" + appSecret + "&code=" + code + "&grant_type=" + grant_type, "用户显示授权accessToken");

		JSONObject json = JSONObject.fromObject(res);
		// Any reply carrying errcode yields a newly constructed entity with none of the reply's
		// fields copied in, so callers must check the token fields rather than expect an
		// exception.
		if (json.containsKey("errcode")) {
			Log.writeLogForNormal(Log.Err, "显示授权的accessToken获取出错，返回：" + res);
			return new AccessTokenImplEntity();
		} else {
			AccessTokenImplEntity ate = new AccessTokenImplEntity();
			ate.setAccess_token(json.getString("access_token"));
			ate.setExpires_in(json.getString("expires_in"));
			ate.setOpenid(json.getString("openid"));
			ate.setRefresh_token(json.getString("refresh_token"));
			ate.setScope(json.getString("scope"));
			// The local receipt time in epoch milliseconds is kept beside expires_in (seconds), so
			// expiry can be worked out later, e.g. add_date 1000000 plus 7200 s gives 8200000 ms.
			ate.setAdd_date(String.valueOf(Calendar.getInstance().getTimeInMillis()));

			return ate;
		}
	}

}
