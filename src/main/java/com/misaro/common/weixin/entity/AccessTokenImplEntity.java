/*
 * Holds the reply of a web authorisation code exchange: the user's own token and openid with their
 * companion fields, all kept as text.
 */
package com.misaro.common.weixin.entity;

/**
 * 网页授权的accessToken及用户openid
 */
public class AccessTokenImplEntity {

	private String access_token;
	/**
	 * Kept as text, not a number; the test expects the string "7200" from getExpires_in.
	 */
	private String expires_in;
	/**
	 * The test expects getAccessTokenInfo to fill this with the same openid user() reports for
	 * that code.
	 */
	private String openid;
	private String refresh_token;
	private String scope;
	private String add_date;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getAdd_date() {
		return add_date;
	}

	public void setAdd_date(String add_date) {
		this.add_date = add_date;
	}
}
