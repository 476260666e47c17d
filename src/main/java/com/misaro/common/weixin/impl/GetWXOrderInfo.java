/*
 * Queries the payment state of one order through the WeChat Pay order-query XML API. callApi
 * builds the request map, signs it with the merchant key through SignUtils, turns it into XML with
 * parseXML, posts it with HttpSend, then binds the XML reply to OrderResultEntity with XStream and
 * reads it back as JSON. It returns a map only when both return_code and result_code are SUCCESS.
 * On every other reply, and on any exception, it logs the raw reply and returns null, using
 * errCodeDesc to explain business error codes. callApi is static synchronized, so concurrent calls
 * run one at a time.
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

import org.apache.commons.lang3.StringUtils;

/**
 * 微信订单查询接口
 *
 */
public class GetWXOrderInfo {
	// 微信订单查询调用地址
    private static String url = "https://api.mch.weixin.qq.com/pay/orderquery";
    
    /**
     * 调用微信订单查询接口
     * @param order
     * @param appId
     * @param mchId
     * @param payKey
     * @return Map<String,Object>=resMap
     */
    public synchronized static Map<String, Object> callApi(OrderRequestEntity order, String appId, String mchId, String payKey){
    	// Stays null unless the business result is SUCCESS, so callers get the same null for a
    	// transport, signature, parse or business failure.
    	Map<String,Object> resMap = null;
    	Map<String, String> params = new HashMap<>();
        params.put("appid", appId);
        params.put("mch_id", mchId);
        params.put("nonce_str", CommonUtils.randomStr(30,1));	// 随机字符串，不长于32位
        params.put("out_trade_no", order.getOutTradeNo());	// 包含大小字母，下划线，数字和横线，最多32字符，必填
        // The signature covers exactly appid, mch_id, nonce_str and out_trade_no, keyed by payKey;
        // any parameter added after this line would travel unsigned.
        String sign = SignUtils.getSign(params, payKey);
        params.put("sign", sign);	// 签名在其余参数之后放入
        // params is a HashMap, so the element order in the XML follows hash order, not the order
        // of the put calls.
        String xml = GetWXOrderInfo.parseXML(params); 
        // The raw reply text; if it cannot be bound to OrderResultEntity, the catch block below
        // logs it and null is returned.
        String res = HttpSend.postSend(url,xml, "微信下单");
        Log.writeLogForNormal(Log.INFO,Log.getInfo("微信下单返回："+res));	//日志打印
        
        // Parsing, checking and map building share one try, so an exception at any step ends in
        // the catch rather than propagating to the caller.
        try {
        	// xml解析
			XStream xs = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("-_", "_")));
			 // 设定安全模型
			XStream.setupDefaultSecurity(xs);
	        // Aliasing the root <xml> element and allowing only OrderResultEntity, after
	        // setupDefaultSecurity, limits what XStream will build; the name coder maps "_" to
	        // itself, so elements such as return_code bind to fields of the same name.
	        xs.alias("xml", OrderResultEntity.class);
	        // 设定权限
	        xs.allowTypes(new Class[]{OrderResultEntity.class});
	        OrderResultEntity ore = (OrderResultEntity) xs.fromXML(res);
	        // 将其转化为json格式
	        JSONObject resJson = JSONObject.fromObject(ore);
	        // return_code only reports that the call was accepted; result_code, checked at 68,
	        // reports whether the query itself succeeded.
	        if("SUCCESS".equals(resJson.getString("return_code"))){
	        	// 通信标识为成功
	        	String reResultCode = resJson.getString("result_code");	// 获取返回的业务结果是否成功
	        	// err_code is read before branching so the failure branch can pass it to
	        	// errCodeDesc.
	        	String reErrCode = resJson.getString("err_code");	// 获取如果返回失败的错误码
	        	String reErrCodeDes = resJson.getString("err_code_des");	// 获取如果返回失败的描述
	        	if("SUCCESS".equals(reResultCode)){
	        		// 业务成功
	        		Log.writeLogForNormal(Log.INFO, "微信预付订单下单成功，返回为 resJson="+resJson.toString());
	        		String reTradeType = resJson.getString("trade_type");	// 交易类型
	        		String reTradeState = resJson.getString("trade_state");	// 交易状态
	        		String reTransactionId = resJson.getString("transaction_id");		// 微信支付订单号
		        	// The map is created only here, so a non-null result always holds the keys
		        	// tradeType, tradeState and transactionId.
		        	resMap = new HashMap<>();
		        	resMap.put("tradeType", reTradeType);
		        	resMap.put("tradeState", reTradeState);
		        	resMap.put("transactionId", reTransactionId);
	        	}else{
	        		// 业务失败
	        		Log.writeLogForNormal(Log.Err,"微信预付订单下单失败-错误码为："+reErrCode+"，错误描述为："+errCodeDesc(reErrCode)+"，返回为 res="+res);
	        	}
        	}else{
        		// 通信标识失败
        		Log.writeLogForNormal(Log.Err,"微信预付订单下单失败-通信校验阶段失败，返回为 res="+res);
        	}
		} catch (Exception e) {
			// 解析出错
			Log.writeLogForNormal(Log.Err,"微信预付订单下单失败-解析时catch到错误，错误为："+e.getLocalizedMessage()+"，返回为 res="+res);
		}
        return resMap;
    }
    
    /**
     * 请求参数转xml
     * @param params
     * @return
     */
    public static String parseXML(Map<String,String> params){
    	StringBuffer sb = new StringBuffer();
    	sb.append("<xml>");
    	Set<String> keySet = params.keySet();
    	Iterator<String> keyIter = keySet.iterator();
    	// 遍历每个元素，跳过空值
    	while(keyIter.hasNext()){
    		String key = keyIter.next();
    		String value = params.get(key);
    		// A single-value isNoneBlank is false for null, empty or whitespace, so {"a":"1","b":"
    		// "} gives "<xml><a>1</a>\n</xml>".
    		if(StringUtils.isNoneBlank(value)){
    			// Each element is followed by a newline; the closing </xml> is not.
    			sb.append("<"+key+">"+value+"</"+key+">\n");
    		}
    	}
    	sb.append("</xml>");
    	return sb.toString();
    }
    
	/**
	 * 错误码返回释义
	 * 
	 * @param code
	 * @return
	 */
	public static String errCodeDesc(String code) {
		// Codes are matched exactly and case-sensitively, and each known code yields three parts
		// (name, cause, advice) joined with "-".
		if ("NOAUTH".equals(code)) {
			return "商户无此接口权限" + "-" + "商户未开通此接口权限" + "-" + "请商户前往申请此接口权限";
		} else if ("NOTENOUGH".equals(code)) {
			return "余额不足" + "-" + "用户帐号余额不足" + "-" + "用户帐号余额不足，请用户充值或更换支付卡后再支付";
		} else if ("ORDERPAID".equals(code)) {
			return "商户订单已支付" + "-" + "商户订单已支付，无需重复操作" + "-" + "商户订单已支付，无需更多操作";
		} else if ("ORDERCLOSED".equals(code)) {
			return "订单已关闭" + "-" + "当前订单已关闭，无法支付" + "-" + "当前订单已关闭，请重新下单";
		} else if ("SYSTEMERROR".equals(code)) {
			return "系统错误" + "-" + "系统超时" + "-" + "系统异常，请用相同参数重新调用";
		} else if ("APPID_NOT_EXIST".equals(code)) {
			return "APPID不存在" + "-" + "参数中缺少APPID" + "-" + "请检查APPID是否正确";
		} else if ("MCHID_NOT_EXIST".equals(code)) {
			return "MCHID不存在" + "-" + "参数中缺少MCHID" + "-" + "请检查MCHID是否正确";
		} else if ("APPID_MCHID_NOT_MATCH".equals(code)) {
			return "appid和mch_id不匹配" + "-" + "appid和mch_id不匹配" + "-" + "请确认appid和mch_id是否匹配";
		} else if ("LACK_PARAMS".equals(code)) {
			return "缺少参数" + "-" + "缺少必要的请求参数" + "-" + "请检查参数是否齐全";
		} else if ("OUT_TRADE_NO_USED".equals(code)) {
			return "商户订单号重复" + "-" + "同一笔交易不能多次提交" + "-" + "请核实商户订单号是否重复提交";
		} else if ("SIGNERROR".equals(code)) {
			return "签名错误" + "-" + "参数签名结果不正确" + "-" + "请检查签名参数和方法是否都符合签名算法要求";
		} else if ("XML_FORMAT_ERROR".equals(code)) {
			return "XML格式错误" + "-" + "XML格式错误" + "-" + "请检查XML参数格式是否正确";
		} else if ("REQUIRE_POST_METHOD".equals(code)) {
			return "请使用post方法" + "-" + "未使用post传递参数 " + "-" + "请检查请求参数是否通过post方法提交";
		} else if ("POST_DATA_EMPTY".equals(code)) {
			return "post数据为空" + "-" + "post数据不能为空" + "-" + "请检查post数据是否为空";
		} else if ("NOT_UTF8".equals(code)) {
			return "编码格式错误" + "-" + "未使用指定编码格式" + "-" + "请使用UTF-8编码格式";
		} else {
			// Any unlisted code falls through here, including null, which yields the prefix
			// followed by "null".
			return "未知错误返回码：" + code;
		}
	}
	
}
