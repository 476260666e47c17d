/*
 * Processes a payment notification. The XML request body is parsed with DTDs and external entities
 * disabled, and the root's child elements are flattened into a name-to-text map. The checks then
 * run in order: signature, return_code, amount against payFee, and result_code. The first failing
 * check decides the failure message. A reply XML is built at the end, and its return_code is
 * SUCCESS only when signature, return_code and amount all pass. The result's data carries the
 * parameters and that reply.
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.SignUtils;
import com.misaro.common.weixin.common.WXImplResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 微信支付回调
 */
public class WXOrderCallBack {

	static Logger log = Logger.getLogger(WXOrderCallBack.class);
	@SuppressWarnings("rawtypes")
	public static WXImplResult getReturnXml(HttpServletRequest request, int payFee, String payKey) {
		String return_code = "FAIL";
		String return_msg = "";
		WXImplResult wxImplResult = null;
		String exception = "";
		Map<String, String> parameters = new HashMap<String, String>();
		SAXReader reader = new SAXReader();
		// 禁止DTD与外部实体
		try {
			// If the parser rejects a feature, the error is only logged and parsing proceeds.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			log.error(e.getLocalizedMessage());
		}
		Document document = null;
		try {
			document = reader.read(request.getReader());
		} catch (DocumentException e) {
			exception = "微信订单回调解析失败，DocumentException exception："+e.getLocalizedMessage();
			log.error(exception);
			wxImplResult = WXImplResult.genFail(exception);
		} catch (IOException e) {
			exception = "微信订单回调解析失败，IOException exception："+e.getLocalizedMessage();
			log.error(exception);
			wxImplResult = WXImplResult.genFail(exception);
		}
		if (document != null) {
			Element root = document.getRootElement();
	        // Only direct children of the root are read. A repeated element name keeps its last
	        // value.
	        List<Element> elementList = root.elements();
	        for (Element e : elementList) {
	        	System.out.println("parameter=" + e.getName() + ",value=" + e.getText());
	        	parameters.put(e.getName(), e.getText());
	        }

	        log.info("回调参数："+JSONObject.fromObject(parameters).toString());
	         
	        String sign = parameters.get("sign");
	        // sign is removed before recomputing because the signature covers the other parameters
	        // plus payKey. A missing sign never matches.
	        parameters.remove("sign");
	        String newSign = SignUtils.getSign(parameters, payKey);
	        
	        //校验sign
	        if (!newSign.equals(sign)) {
	        	return_msg = "sign check fail";
	        	exception = "微信订单回调通知sign校验失败，回调sign="+sign+"，生成的newSign="+newSign;
				log.error(exception);
				wxImplResult = WXImplResult.genFail(exception);
			} else {
				// 校验return_code
				String wxreturn_code = parameters.get("return_code");
				if ("FAIL".equals(wxreturn_code)) {
					return_msg = "";
					exception = "微信订单回调return_code=FAIL ，标识通信失败";
					log.error(exception);
					wxImplResult = WXImplResult.genFail(exception);
				} else {
					// 校验支付金额
					String wxresult_code = parameters.get("result_code");
					// total_fee is compared as an integer with payFee, so both must use the same
					// unit. A missing or non-numeric value makes Integer.valueOf throw
					// NumberFormatException.
					int wxpayFee = Integer.valueOf(parameters.get("total_fee"));
					if(payFee != wxpayFee){
						exception = "微信订单回调订单金额不一致，系统该订单金额为："+payFee+"，微信通知金额为："+wxpayFee;
						log.error(exception);
						wxImplResult = WXImplResult.genFail(exception);
					} else {
						if ("FAIL".equals(wxresult_code)) {
							String err_code = parameters.get("err_code");
							String err_code_des=parameters.get("err_code_des");
							exception = "微信订单回调result_code=FAIL ，标识交易失败，err_code="+err_code+"，err_code_des="+err_code_des;
							log.error(exception);
							wxImplResult = WXImplResult.genFail(exception);
						} else {
							log.info("微信订单回调，交易成功");
							wxImplResult = WXImplResult.genSuccess();
						}
						// SUCCESS acknowledges the notification even when result_code is FAIL. For
						// example, payFee 100 with total_fee "100" and result_code FAIL gives a
						// failure result but a SUCCESS reply.
						return_code = "SUCCESS";
					} 
				} 
			} 
		} 
		
	 	StringBuffer resultXml = new StringBuffer();
	 	resultXml.append("<xml>");
	 	resultXml.append("<return_code>");
	 	resultXml.append(return_code);
	 	resultXml.append("</return_code>");
	 	resultXml.append("<return_msg>");
	 	resultXml.append(return_msg);
	 	resultXml.append("</return_msg>");
	 	resultXml.append("</xml>");
	 	log.info("微信支付回调，返回："+resultXml.toString());
	 	// The reply XML and the parameters, minus sign, travel back in the result's data.
	 	JSONObject data = new JSONObject().element("parameters", parameters)
	 			.element("returnXML", resultXml.toString());
	 	wxImplResult.setData(data);
	 	return wxImplResult;
	}
}
