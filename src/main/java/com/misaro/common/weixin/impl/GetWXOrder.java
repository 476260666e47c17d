/*
 * Places a unified payment order: callApi copies the order and merchant ids into a parameter map,
 * adds a nonce and a signature made with the pay key, renders the map as XML with parseXML and
 * posts it. The XML reply is read into an OrderResultEntity, turned into JSON and checked at two
 * levels, return_code then result_code. errCodeDesc turns a failing err_code into readable text
 * for the log. callApi is synchronized on the class, so orders are placed one at a time.
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.CommonUtils;
import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.SignUtils;
import com.misaro.common.weixin.common.log.Log;
import com.misaro.common.weixin.entity.order.OrderRequestEntity;
import com.misaro.common.weixin.entity.order.OrderResultEntity;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 与微信预付单下单相关的功能
 * 	统一下单，
 *
 */
public class GetWXOrder {

	private static String url = "https://api.mch.weixin.qq.com/pay/unifiedorder";

	/**
	 * 统一下单，获取prepayId
	 * 
	 * @param order
	 * @return
	 */
	public static synchronized Map<String, Object> callApi(OrderRequestEntity order, String appId, String mchId, String payKey) {
		
		// Stays null unless both checks pass, so null is the one failure result for a rejected or
		// unparseable reply.
		Map<String, Object> resMap = null;

		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", appId);
		params.put("mch_id", mchId);
		params.put("nonce_str", CommonUtils.randomStr(30, 1));
		params.put("body", order.getBody());
		params.put("detail", order.getDetail());
		params.put("attach", order.getAttach());
		params.put("out_trade_no", order.getOutTradeNo());
		params.put("total_fee", String.valueOf(order.getTotalFee()));
		params.put("spbill_create_ip", order.getSpbillCreateIp());
		params.put("notify_url", order.getNotifyUrl());
		params.put("trade_type", order.getTradeType());
		params.put("openid", order.getOpenid());

		// The sign is computed before it is put into the map, so it is not part of its own input.
		String sign = SignUtils.getSign(params, payKey);

		params.put("sign", sign);

		String xml = parseXML(params);

		String res = HttpSend.postSend(url, xml, "微信下单");

		Log.writeLogForNormal(Log.INFO, Log.getInfo("微信下单返回：" + res));

		try {
			// 对象重构为resultEntity对象
			XStream xs = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("-_", "_")));
			// Default security plus allowing only OrderResultEntity limits what the reply XML can
			// make XStream build, and the alias maps the root xml element to that class.
			XStream.setupDefaultSecurity(xs);
			xs.alias("xml", OrderResultEntity.class);
			xs.allowTypes(new Class[] { OrderResultEntity.class });
			OrderResultEntity ore = (OrderResultEntity) xs.fromXML(res);
			
			JSONObject resJson = JSONObject.fromObject(ore);
			
			if ("SUCCESS".equals(resJson.getString("return_code"))) {
				// 通信校验阶段
				String reResultCode = resJson.getString("result_code");
				String reErrCode = resJson.getString("err_code");
				String reErrCodeDes = resJson.getString("err_code_des");
				if ("SUCCESS".equals(reResultCode)) {
					Log.writeLogForNormal(Log.INFO, "微信预付订单下单成功，返回为 resJson=" + resJson.toString());
					String reTradeType = resJson.getString("trade_type");
					String rePrepayId = resJson.getString("prepay_id");
					String reCodeUrl = resJson.getString("code_url");
					
					resMap = new HashMap<>();
					resMap.put("tradeType", reTradeType);
					resMap.put("prepayId", rePrepayId);
					resMap.put("codeUrl", reCodeUrl);
				} else {
					Log.writeLogForNormal(Log.Err, "微信预付订单下单失败-错误码为：" + reErrCode + "，错误描述为：" + errCodeDesc(reErrCode) + "，返回为 res=" + res);
				}
			} else {
				Log.writeLogForNormal(Log.Err, "微信预付订单下单失败-通信校验阶段失败，返回为 res=" + res);
			}

		} catch (Exception e) {
			Log.writeLogForNormal(Log.Err, "微信预付订单下单失败-解析时catch到错误，错误为：" + e.getLocalizedMessage() + "，返回为 res=" + res);
		}

		return resMap;
	}

	/**
	 * Values that are null, empty or whitespace are left out, so blank fields such as detail or
	 * attach are absent from the request; the rest are escaped for XML 1.0. Element order follows
	 * HashMap iteration and is not fixed.
	 */
	public static String parseXML(Map<String, String> params) {
		StringBuffer sb = new StringBuffer();

		sb.append("<xml>");
		Set<String> keySet = params.keySet();
		Iterator<String> keyIter = keySet.iterator();

		while (keyIter.hasNext()) {
			String key = keyIter.next();
			String value = params.get(key);
			if (StringUtils.isNoneBlank(value)) {
				sb.append("<" + key + ">" + StringEscapeUtils.escapeXml10(value) + "</" + key + ">\n");
			}
		}
		sb.append("</xml>");

		return sb.toString();
	}

	/**
	 * Each known code maps to name-cause-remedy text joined by hyphens; any other code, null
	 * included, becomes the unknown-code message with the code appended.
	 */
	public static String errCodeDesc(String code) {
		if ("NOAUTH".equals(code)) {
			return "商户无此接口权限-商户未开通此接口权限-请商户前往申请此接口权限";
		} else if ("NOTENOUGH".equals(code)) {
			return "余额不足-用户帐号余额不足-用户帐号余额不足，请用户充值或更换支付卡后再支付";
		} else if ("ORDERPAID".equals(code)) {
			return "商户订单已支付-商户订单已支付，无需重复操作-商户订单已支付，无需更多操作";
		} else if ("ORDERCLOSED".equals(code)) {
			return "订单已关闭-当前订单已关闭，无法支付-当前订单已关闭，请重新下单";
		} else if ("SYSTEMERROR".equals(code)) {
			return "系统错误-系统超时-系统异常，请用相同参数重新调用";
		} else if ("APPID_NOT_EXIST".equals(code)) {
			return "APPID不存在-参数中缺少APPID-请检查APPID是否正确";
		} else if ("MCHID_NOT_EXIST".equals(code)) {
			return "MCHID不存在-参数中缺少MCHID-请检查MCHID是否正确";
		} else if ("APPID_MCHID_NOT_MATCH".equals(code)) {
			return "appid和mch_id不匹配-appid和mch_id不匹配-请确认appid和mch_id是否匹配";
		} else if ("LACK_PARAMS".equals(code)) {
			return "缺少参数-缺少必要的请求参数-请检查参数是否齐全";
		} else if ("OUT_TRADE_NO_USED".equals(code)) {
			return "商户订单号重复-同一笔交易不能多次提交-请核实商户订单号是否重复提交";
		} else if ("SIGNERROR".equals(code)) {
			return "签名错误-参数签名结果不正确-请检查签名参数和方法是否都符合签名算法要求";
		} else if ("XML_FORMAT_ERROR".equals(code)) {
			return "XML格式错误-XML格式错误-请检查XML参数格式是否正确";
		} else if ("REQUIRE_POST_METHOD".equals(code)) {
			return "请使用post方法-未使用post传递参数 -请检查请求参数是否通过post方法提交";
		} else if ("POST_DATA_EMPTY".equals(code)) {
			return "post数据为空-post数据不能为空-请检查post数据是否为空";
		} else if ("NOT_UTF8".equals(code)) {
			return "编码格式错误-未使用指定编码格式-请使用UTF-8编码格式";
		} else {
			return "未知错误返回码：" + code;
		}
	}
}
