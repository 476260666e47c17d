package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.log.Log;
import com.misaro.common.weixin.entity.WXUserEntity;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * 获取微信关注者列表
 * 
 *
 */
public class GetWXUsers {
	// 微信用户关注调用地址
    private static String url = "https://api.weixin.qq.com/cgi-bin/user/get";
	
    
    /**
     * Returns one entity with its openid for each entry of data.openid, or null on an errcode
     * reply. next_openid is appended unencoded.
     */
    public static List<WXUserEntity> getWXUsers(String access_token, String next_openid){
    	List<WXUserEntity> list = null;
    	
    	String res = HttpSend.getSend(url, 
    			"access_token="+access_token+"&next_openid="+next_openid, "微信用户关注者数量");
    	JSONObject json = JSONObject.fromObject(res);
    	Log.writeLogForNormal(Log.INFO, res);
    	if(json.containsKey("errcode")){	// 异常返回
    		return list;
    	}
    	list = new ArrayList<WXUserEntity>();
    	for(Object openid : json.getJSONObject("data").getJSONArray("openid")){
    		WXUserEntity user = new WXUserEntity();
    		user.setOpenid(openid.toString());
    		list.add(user);
    	}
    	return list;
    }
    
    
    
}
