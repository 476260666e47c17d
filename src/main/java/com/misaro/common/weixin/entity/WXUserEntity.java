/*
 * Holds a subscriber profile. The tests expect every field filled for a follower, but for a
 * non-follower only openid and subscribe "0", with nickname left null.
 */
package com.misaro.common.weixin.entity;

/**
 * 公众号用户信息
 */
public class WXUserEntity {

	/**
	 * The tests fill this both from getWXUserInfoHas by openid and from getWXUserInfoNo through
	 * the user's own web token.
	 */
	private String openid;
	/**
	 * In the tests "1" means the user follows and "0" that they do not. It is text, like sex and
	 * subscribe_time.
	 */
	private String subscribe;
	private String nickname;
	private String sex;
	private String language;
	private String city;
	private String province;
	private String country;
	/**
	 * Stored as the URL string from the reply; nothing here fetches or checks the image.
	 */
	private String headimgurl;
	private String subscribe_time;

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public String getSubscribe_time() {
		return subscribe_time;
	}

	public void setSubscribe_time(String subscribe_time) {
		this.subscribe_time = subscribe_time;
	}
}
