/*
 * Pairs a status code with either a failure message or a success payload, built only through the
 * static factories. success() compares the code with WXStatusCode.OK.
 */
package com.misaro.common.weixin.common;

/**
 * 接口调用结果：code 取自 WXStatusCode
 */
public class WXImplResult {

	private String code;
	private String msg;
	private Object data;

	public static WXImplResult genSuccess() {
		return genSuccess(null);
	}

	public static WXImplResult genSuccess(Object data) {
		WXImplResult result = new WXImplResult();
		result.code = WXStatusCode.OK;
		result.data = data;
		return result;
	}

	public static WXImplResult genFail(String msg) {
		WXImplResult result = new WXImplResult();
		result.code = WXStatusCode.FAIL;
		result.msg = msg;
		return result;
	}

	public boolean success() {
		// The constant comes first, so a null code yields false instead of an exception.
		return WXStatusCode.OK.equals(code);
	}

	public String getMsg() {
		return msg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
