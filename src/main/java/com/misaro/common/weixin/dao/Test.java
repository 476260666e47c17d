/*
 * Demo entry point: builds a WXDao with sample credentials and an empty certificate path, logs its
 * capabilities, then requests an access token.
 */
package com.misaro.common.weixin.dao;

public class Test {

	public static void main(String[] args) {
		String appId = "12323";
		String appSecret = "23232";

		String PAY_MACHID = "23232";//微信开发者中心的商户号
		String PAY_KEY = "sfsd";//微信开发者中心的商户密码
		String QUALIFICATIONS_FILE = "";


		WXDao wxDao = new WXDao()
				.init(appId, appSecret);

		wxDao.initPay(PAY_MACHID, PAY_KEY, QUALIFICATIONS_FILE);
		wxDao.desc();
		wxDao.getAccessToken();
	}
}
