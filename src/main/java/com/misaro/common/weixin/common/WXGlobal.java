/*
 * Holds process-wide settings for the official account, mini program and payment as mutable
 * statics, plus a synchronized map that caches values by state key for the three state methods.
 */
package com.misaro.common.weixin.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WXGlobal {

	/**
	 * Banner line that frames log blocks, as SignUtils uses it.
	 */
	public static final String SPLIT_TYPE1 = "=================================================";

	//微信公众号
	public static String APPID = "";
	public static String APPSECRET = "";

	/**
	 * 授权类型
	 * 			此处的grant_type参数值须为authorization_code
	 */
	public static String AUTHOR_GRANTTYPE = "authorization_code";

	//微信小程序
	public static String SPAPPID = "";
	public static String SPAPPSECRET = "";




	public static String PAY_MACHID = "";
	public static String PAY_KEY = "";

	public static String MENU_DEFAULTURL = "http://www.test.com/login";


	//暂时保存state
	private static Map<String, String> states = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * A repeated state overwrites the earlier value; entries stay until deleteStateCatch removes
	 * them.
	 */
	public static void insertStateCatch(String state, String value){
		states.put(state, value);
	}

	public static void deleteStateCatch(String state){
		states.remove(state);
	}

	public static String getStateCatch(String state){
		return states.get(state);
	}
}
