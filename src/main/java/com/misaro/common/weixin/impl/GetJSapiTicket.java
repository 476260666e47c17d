/*
 * Caches a jsapi_ticket in static fields and returns it, fetching a new one with the given access
 * token only on the first call or once the cached one is past two thirds of its stated lifetime.
 * getJSapiTicket is synchronized on the class, so the three static fields are read and updated
 * under one lock.
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.log.Log;

import java.util.Calendar;

import net.sf.json.JSONObject;

/**
 * 获取微信接口jsapi_ticket
 * 
 *
 */
public class GetJSapiTicket {

	private static long beforeDate = 0;//上次访问时间

	private static String jsapi_ticket = "";//暂存的ticket

	private static int expires_in = 0;//获取ticket的超时时间

	private static String url = "https://api.weixin.qq.com/cgi-bin/ticket/getticket";

	public static synchronized String getJSapiTicket(String access_token) {
		Log log = new Log("获取JSapiTicket");
		if (beforeDate == 0) {
			log.append("初次获取");
			// 初次获取
			beforeDate = Calendar.getInstance().getTimeInMillis();
			String res = HttpSend.getSend(GetJSapiTicket.url, "access_token=" + access_token + "&type=jsapi", "微信jsapi_ticket");
			JSONObject json = JSONObject.fromObject(res);
			String errcode = json.getString("errcode");
			if ("40001".equals(errcode)) {
				log.append("errcode 为40001，accessToken过期，可能是多服务器的原因，这里做accessToken强制刷新");
			} else {
				jsapi_ticket = json.getString("ticket");
				expires_in = json.getInt("expires_in");// 获取超时时间
			}
		} else {
			// 重新获取判断过期 判断是否过期，如果过期，需要重新获取
			long nowDate = Calendar.getInstance().getTimeInMillis();
			// expires_in is in seconds; with 7200 the threshold is 7200*1000*2/3 = 4800000 ms, so
			// a refetch comes after 80 minutes. While expires_in is still 0, as after a first call
			// answered with 40001, a call a millisecond later already refetches.
			if (nowDate - beforeDate > expires_in * 1000 * 2 / 3) {
				log.append("ticket已经过期重新获取");

				String res = "";

				try {
					res = HttpSend.getSend(GetJSapiTicket.url, "access_token=" + access_token + "&type=jsapi", "微信jsapi_ticket");
					JSONObject json = JSONObject.fromObject(res);
					String errcode = json.getString("errcode");
					if ("40001".equals(errcode)) {
						log.append("errcode 为40001，accessToken过期，可能是多服务器的原因，这里做accessToken强制刷新");
					}
					jsapi_ticket = json.getString("ticket");
					expires_in = json.getInt("expires_in");// 获取超时时间
				} catch (Exception e) {
					// 出错时沿用旧ticket，并将上次访问时间推后10秒
					log.append("请求jsapi_ticket出错，错误原因：" + e.getLocalizedMessage() + "，接口返回为；" + res + "，延用ticket为：" + jsapi_ticket);
					// On failure the old ticket is kept and beforeDate moves forward only 10
					// seconds rather than to now, so a later call soon retries.
					nowDate = beforeDate + 10 * 1000;
				}

				beforeDate = nowDate;

			} else {
				log.append("jsapi_ticket未过期：" + jsapi_ticket);
			}
		}

		Log.writeLogForNormal(Log.INFO, log.get());

		return GetJSapiTicket.jsapi_ticket;
	}
}
