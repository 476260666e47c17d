package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.WXImplResult;
import com.misaro.common.weixin.common.accessTokenUtils.AccessTokenBean;
import com.misaro.common.weixin.common.accessTokenUtils.AccessTokenOption;
import com.misaro.common.weixin.common.lockUtils.LockUtils;
import com.misaro.common.weixin.common.log.Log;

import net.sf.json.JSONObject;

/**
 * @description 获取全局AccessToken
 */
public class GetAccessToken {

	/**
	 * 接口地址
	 */
	private static String url = "https://api.weixin.qq.com/cgi-bin/token";

	/**
	 * grant_type 授权类型这里固定为 client_credential
	 * 
	 * @param appID
	 * @param appSecret
	 * @param refresh
	 * @return
	 */
	public static WXImplResult getAccessToken(String appID, String appSecret, boolean refresh) {
		Log log = new Log("获取全局accessToken");

		// Callers with the same appID and appSecret wait on this lock in turn, so only one of them
		// requests a new token and the rest then read it from the cache.
		LockUtils.lock("getAccessToken_" + appID + "_" + appSecret);

		AccessTokenBean accessTokenBean = AccessTokenOption.getToken(appID, appSecret);

		String access_token = "";

		try {
			// A cached token that verifyExpires does not flag is returned without any request,
			// unless refresh asks for a new one.
			if (refresh || null == accessTokenBean || accessTokenBean.verifyExpires()) {
				accessTokenBean = new AccessTokenBean();
				String res = HttpSend.getSend(url, "grant_type=client_credential&appid=" + appID + "&secret=" + appSecret, "全局accessToken获取");
				JSONObject json = JSONObject.fromObject(res);
				if (json.containsKey("errcode")) {
					log.append("请求accessToken出错，微信接口返回错误：" + res);
					return WXImplResult.genFail("请求accessToken出错，微信接口返回错误：" + res);
				}
				access_token = json.getString("access_token");
				int expires_in = json.getInt("expires_in");

				accessTokenBean.setAccess_token(access_token);
				AccessTokenOption.addToken(appID, appSecret, access_token, expires_in);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return WXImplResult.genFail("请求accessToken出错：" + e.getLocalizedMessage());
		} finally {
			// The finally block also runs on the early error returns, so the lock is released then
			// too.
			Log.writeLogForNormal(Log.INFO, log.get());
			
			LockUtils.unLock("getAccessToken_" + appID + "_" + appSecret);
		}
		
		return WXImplResult.genSuccess(accessTokenBean.getAccess_token());
	}

	public static void main(String[] args) {
	}
}
