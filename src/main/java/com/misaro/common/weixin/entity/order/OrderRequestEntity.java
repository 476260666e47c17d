/*
 * Carries the caller's side of an order in camel-case fields, unlike the underscored names of
 * OrderResultEntity. Its names therefore do not line up with the reply's keys.
 */
package com.misaro.common.weixin.entity.order;

/**
 * 统一下单请求参数，totalFee单位为分
 */
public class OrderRequestEntity {

	private String body;
	private String detail;
	private String attach;
	/**
	 * WXRefund sends a value under the matching name out_trade_no when refunding.
	 */
	private String outTradeNo;
	/**
	 * An int, so 1999 means 19.99, and the largest amount it holds is 2,147,483,647.
	 */
	private int totalFee;
	private String spbillCreateIp;
	private String notifyUrl;
	private String tradeType;
	private String openid;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public int getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(int totalFee) {
		this.totalFee = totalFee;
	}

	public String getSpbillCreateIp() {
		return spbillCreateIp;
	}

	public void setSpbillCreateIp(String spbillCreateIp) {
		this.spbillCreateIp = spbillCreateIp;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public String getTradeType() {
		return tradeType;
	}

	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}
}
