/*
 * Holds one access token with the moment it was stored and its lifetime, so a cache can tell when
 * to fetch a new one.
 */
package com.misaro.common.weixin.common.accessTokenUtils;

/**
 * 缓存的AccessToken
 */
public class AccessTokenBean {

	private String access_token;
	//保存时间（毫秒）
	private long beforeDate;
	//有效时长（秒）
	private int expires_in;

	//有效时长已过则为true
	public boolean verifyExpires() {
		// Multiplying by 1000L keeps the product long so it cannot overflow int. Example: stored
		// at t with expires_in 7200, it is expired from t plus 7,200,000 ms on; expires_in 0 is
		// expired at once.
		return System.currentTimeMillis() - beforeDate >= expires_in * 1000L;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public long getBeforeDate() {
		return beforeDate;
	}

	public void setBeforeDate(long beforeDate) {
		this.beforeDate = beforeDate;
	}

	public int getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(int expires_in) {
		this.expires_in = expires_in;
	}
}
