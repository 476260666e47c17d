/*
 * Builds a signed refund request and posts it as XML over TLS, with the merchant's PKCS#12
 * certificate as the client key. It then flattens the XML reply into a map. Any exception along
 * the way, including a null reply from HttpSend, becomes a failure result carrying the exception
 * text. Otherwise success needs both return_code and result_code to equal "SUCCESS".
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.CommonUtils;
import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.SignUtils;
import com.misaro.common.weixin.common.WXImplResult;
import com.misaro.common.weixin.common.log.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 微信退款，需要商户证书
 */
public class WXRefund {

	private static String url = "https://api.mch.weixin.qq.com/secapi/pay/refund";

	/**
	 * @param certPath 商户证书（PKCS#12）完整路径，密码为商户号
	 * @return 成功时data为返回的各字段
	 */
	public static WXImplResult refund(String certPath, String payKey, String appId, String mchId, String outTradeNo,
			String transactionId, String outRefundNo, String totalFee, String refundFee) {
		// Checked first, so a missing path fails before any signing, file access or network call.
		if (StringUtils.isBlank(certPath)) {
			return WXImplResult.genFail("未设置证书地址，不能使用退款功能。");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", appId);
		params.put("mch_id", mchId);
		params.put("nonce_str", CommonUtils.randomStr(30, 1));
		params.put("out_trade_no", outTradeNo);
		params.put("transaction_id", transactionId);
		params.put("out_refund_no", outRefundNo);
		params.put("total_fee", totalFee);
		params.put("refund_fee", refundFee);
		// The signature is computed before sign is put, so it covers exactly the eight request
		// fields above.
		params.put("sign", SignUtils.getSign(params, payKey));

		Map<String, String> reply = new HashMap<String, String>();
		try {
			// 加载商户证书
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(certPath)) {
				// The merchant ID serves as the keystore password here and as the key password
				// below.
				keyStore.load(in, mchId.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, mchId.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Passing null trust managers and random source leaves the JDK defaults to verify the
			// server.
			ssl.init(kmf.getKeyManagers(), null, null);

			// postSend returns null on an I/O failure; the StringReader then throws
			// NullPointerException, and the catch turns it into a failure result.
			String res = HttpSend.postSend(url, GetWXOrder.parseXML(params), "微信退款", ssl.getSocketFactory());
			// 禁止DTD与外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Only direct children of the root are kept, text by element name; a repeated name
			// keeps the last value.
			for (Element e : reader.read(new StringReader(res)).getRootElement().elements()) {
				reply.put(e.getName(), e.getText());
			}
		} catch (Exception e) {
			Log.writeLogForNormal(Log.Err, Log.getInfo(e));
			return WXImplResult.genFail("微信退款失败：" + e.getLocalizedMessage());
		}
		if ("SUCCESS".equals(reply.get("return_code")) && "SUCCESS".equals(reply.get("result_code"))) {
			return WXImplResult.genSuccess(reply);
		}
		// err_code_des wins when it is non-blank; otherwise return_msg is used, which may itself
		// be null.
		return WXImplResult.genFail(StringUtils.defaultIfBlank(reply.get("err_code_des"), reply.get("return_msg")));
	}
}
