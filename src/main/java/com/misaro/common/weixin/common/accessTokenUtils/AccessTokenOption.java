/*
 * Caches access-token beans in a concurrent map keyed by appId_appSecret. The public methods go
 * through optionHandle, which takes a per-key lock from LockUtils, runs option, and releases the
 * lock in finally.
 */
package com.misaro.common.weixin.common.accessTokenUtils;

import com.misaro.common.weixin.common.lockUtils.LockUtils;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

public class AccessTokenOption {

	//Map<appId_appSecret, AccessTokenBean>
	private static Map<String, AccessTokenBean> accessTokenBeans = Maps.newConcurrentMap();


	//获取AccessToken
	public static AccessTokenBean getToken(String appId, String appSecret){
		// Returns the stored bean without checking its age, or null if none was saved.
		return optionHandle(2, appId+"_"+appSecret, null);
	}

	//保存AccessToken
	public static void addToken(String appId, String appSecret, String access_token, int expires_in){

		//构造对象
		AccessTokenBean accessTokenBean = new AccessTokenBean();
		accessTokenBean.setAccess_token(access_token);
		// Save time is in epoch milliseconds; expires_in is stored as given.
		accessTokenBean.setBeforeDate(new Date().getTime());
		accessTokenBean.setExpires_in(expires_in);

		optionHandle(0, appId+"_"+appSecret, accessTokenBean);
	}

	//保存 查询 删除 AccessToken
	private static AccessTokenBean optionHandle(Integer optionType, String optionId , AccessTokenBean accessTokenBean){
		LockUtils.lock(optionId);
		AccessTokenBean accessTokenBeanResult =null;
		try{
			accessTokenBeanResult = option(optionType, optionId, accessTokenBean);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			LockUtils.unLock(optionId);
		}
		return accessTokenBeanResult;
	}

	private static AccessTokenBean option(Integer optionType, String optionId , AccessTokenBean accessTokenBean){
		// Operation codes: 0 stores, 1 removes, and anything else reads; store and remove return
		// null.
		if(optionType==0){
			//保存AccessTokenBean
			accessTokenBeans.put(optionId, accessTokenBean);
		}else if(optionType==1){
			//删除AccessTokenBean
			if(accessTokenBeans.containsKey(optionId)){
				accessTokenBeans.remove(optionId);
			}
		}else{
			//获取AccessTokenBean
			if(accessTokenBeans.containsKey(optionId)){
				return accessTokenBeans.get(optionId);
			}
		}
		return null;
	}

}
