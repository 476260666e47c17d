/*
 * Holds the parameters a page passes to the client to start a payment, all as text, timeStamp
 * included.
 */
package com.misaro.common.weixin.entity.order;

/**
 * 前端调起支付的参数
 */
public class JsapiConfig {

	private String appId;
	private String timeStamp;
	private String nonceStr;
	/**
	 * package is a reserved word in Java, so the field is spelled packAge. Its bean accessors are
	 * getPackAge and setPackAge, and anything that maps by property name sees packAge.
	 */
	private String packAge;
	private String signType;
	private String paySign;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

	public String getPackAge() {
		return packAge;
	}

	public void setPackAge(String packAge) {
		this.packAge = packAge;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public String getPaySign() {
		return paySign;
	}

	public void setPaySign(String paySign) {
		this.paySign = paySign;
	}
}
