/*
 * Fetches a WeChat user's profile by openid from one of two GET endpoints. getWXUserInfoHas calls
 * the endpoint for followers of the account and fills profile fields only when subscribe is "1".
 * getWXUserInfoNo calls the endpoint used with an authorization token and fills profile fields
 * whenever the reply has no errcode. Both methods always return an entity that carries the given
 * openid; on an errcode reply they log the raw body and return the entity with nothing else set.
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.ParamsUtils;
import com.misaro.common.weixin.entity.WXUserEntity;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 获取用户userinfo
 * 
 *
 */
public class GetWXUserInfo {

	static Logger log = Logger.getLogger(GetWXUserInfo.class); // 初始化一个实例用于后面的日记记录
	
	// 已经关注的人的接口地址
	private static String urlHas = "https://api.weixin.qq.com/cgi-bin/user/info";
	// 非此公众号的人
	private static String urlNo = "https://api.weixin.qq.com/sns/userinfo";
	
	
	/**
	 * 获取已关注用户的信息，仅在已订阅时填充详细字段
	 * @param openid
	 * @param access_token
	 * @return
	 */
    public static WXUserEntity getWXUserInfoHas(String openid, String access_token) {

    	// 从微信公众号得access token来获取用户用户得基本信息
    	String res = HttpSend.getSend(urlHas, "access_token="
    			+ access_token + "&openid=" + openid + "&lang=zh_CN", "已经订阅微信用户信息");
    	JSONObject json = JSONObject.fromObject(res);
    	WXUserEntity userInfo = new WXUserEntity();
    	userInfo.setOpenid(openid);
    	// Any reply containing an errcode key counts as a failure, whatever its value.
    	if(json.containsKey("errcode")){	// 异常返回
    		log.error(res);
    		return userInfo;
    	}
    	// transPrams turns the value into a string, so only the string "1" below counts as
    	// subscribed.
    	String subscribe = ParamsUtils.transPrams(json.get("subscribe"));
    	userInfo.setSubscribe(subscribe);	// 0已经退订，1已经订阅
    	// 只关注情况下
		if("1".equals(subscribe)){	// 0已经退订，1已经订阅
			userInfo.setNickname(ParamsUtils.transPrams(json.get("nickname")));
			userInfo.setSex(ParamsUtils.transPrams(json.get("sex")));
			userInfo.setLanguage(ParamsUtils.transPrams(json.get("language")));
			userInfo.setCity(ParamsUtils.transPrams(json.get("city")));
			userInfo.setProvince(ParamsUtils.transPrams(json.get("province")));
			userInfo.setCountry(ParamsUtils.transPrams(json.get("country")));	// 国家
			userInfo.setHeadimgurl(ParamsUtils.transPrams(json.get("headimgurl")));	// 头像
			// The follow time is stored as the timestamp's string form, without conversion.
			userInfo.setSubscribe_time(ParamsUtils.transPrams(json.get("subscribe_time")));	// 关注时间（时间戳）
		}
    	
    	return userInfo;
    }
    
    /**
     * Unlike getWXUserInfoHas, this fills the profile fields without checking subscribe and never
     * sets subscribe or subscribe_time.
     */
    public static WXUserEntity getWXUserInfoNo(String openid, String access_token) {
    	// 通过授权access_token获取用户信息
    	String res = HttpSend.getSend(urlNo, "access_token="
    			+ access_token + "&openid=" + openid + "&lang=zh_CN", "显示授权微信用户信息");
    	JSONObject json = JSONObject.fromObject(res);
    	WXUserEntity userInfo = new WXUserEntity();
    	userInfo.setOpenid(openid);
    	if(json.containsKey("errcode")){	// 异常返回
    		log.error(res);
    		return userInfo;
    	}
    	userInfo.setOpenid(openid);
    	userInfo.setNickname(ParamsUtils.transPrams(json.get("nickname")));
    	userInfo.setSex(ParamsUtils.transPrams(json.get("sex")));
    	userInfo.setLanguage(ParamsUtils.transPrams(json.get("language")));
    	userInfo.setCity(ParamsUtils.transPrams(json.get("city")));
    	userInfo.setProvince(ParamsUtils.transPrams(json.get("province")));
    	userInfo.setCountry(ParamsUtils.transPrams(json.get("country")));	// 国家
    	userInfo.setHeadimgurl(ParamsUtils.transPrams(json.get("headimgurl")));	// 头像
    	
    	return userInfo;
    }
}
