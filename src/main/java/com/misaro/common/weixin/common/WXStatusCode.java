/*
 * String result codes for general success and failure, plus trade outcomes for order callbacks.
 */
package com.misaro.common.weixin.common;

public class WXStatusCode {

	public static final String OK = "200";
	public static final String FAIL = "201";

	//微信订单回调 result_code
	public static final String ORDER_CB_TRADE_FAIL = "100001";
	public static final String ORDER_CB_TRADE_OK = "100002";


}
