/*
 * Builds the JS-SDK config map for a page: a millisecond timestamp, a random 30-letter nonce and a
 * SHA-1 signature over the ticket, nonce, timestamp and page url, logging each step.
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.log.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 微信分享功能的config配置信息以及签名
 * 
 *
 */
public class GetSignature {

	/**
	 * 获取config信息以及签名信息
	 * 
	 * @param url 调用微信js分享功能的页面
	 * @param jsapi_ticket 微信签名的ticket
	 * @return
	 */
	public static Map<String, String> getSignature(String url, String jsapi_ticket) {
		Log log = new Log("获取config信息及签名");

		log.append("url=" + url + "，jsapi_ticket=" + jsapi_ticket);
		Map<String, String> map = new HashMap<String, String>();
		// 生成时间戳
		String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
		// 时间戳添加到map
		map.put("timestamp", timestamp);

		String nonceStr = "";
		// 生成noncestr
		for (int i = 0; i < 30; i++) {
			// Math.random()*25+97 rounded lies in 97..122, so each character is a lowercase letter
			// a to z.
			nonceStr = nonceStr + (char) (Math.round(Math.random() * 25 + 97));
		}
		// nonceStr添加到map
		map.put("nonceStr", nonceStr);
		String[] paramArr = new String[] { "jsapi_ticket=" + jsapi_ticket, "timestamp=" + timestamp, "noncestr=" + nonceStr, "url=" + url };
		// Sorting the whole key=value strings orders them by key, giving jsapi_ticket, noncestr,
		// timestamp, url, which is the order joined with & below.
		Arrays.sort(paramArr);
		String content = paramArr[0].concat("&" + paramArr[1]).concat("&" + paramArr[2]).concat("&" + paramArr[3]);
		log.append("签名前信息为：" + content);
		// sha1Hex returns the digest as 40 lowercase hex characters.
		String signature = DigestUtils.sha1Hex(content);
		log.append("签名为：" + signature);
		// signature添加到map
		map.put("signature", signature);
		log.append("config完整信息为：" + JSONObject.fromObject(map).toString());
		Log.writeLogForNormal(Log.INFO, log.get());
		return map;
	}

	public static void main(String[] args) {
	}

}
