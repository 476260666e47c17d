/*
 * Collects what a mini program login yields: openId and unionId from the code exchange, profile
 * fields from decrypted data, and phone from the phone-number call. Fields keep the camel-case
 * keys of the decrypted JSON the test builds, such as nickName and avatarUrl.
 */
package com.misaro.common.weixin.entity;

/**
 * 小程序用户信息
 */
public class WXSPUserEntity {

	private String openId;
	private String nickName;
	/**
	 * Held as text, although the test's encrypted profile gives gender as the number 1.
	 */
	private String gender;
	private String city;
	private String province;
	private String country;
	private String avatarUrl;
	private String unionId;
	/**
	 * The test expects wxspLoginGetPhone to fill this from the decrypted phoneNumber value,
	 * alongside the openId from the same code.
	 */
	private String phone;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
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

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getUnionId() {
		return unionId;
	}

	public void setUnionId(String unionId) {
		this.unionId = unionId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
