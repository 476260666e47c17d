/*
 * Tests the WeChat Pay side of WXDao against the local server that WXTestBase starts once per run.
 * Each test places orders with getOrder, then calls /stub/pay, which marks the order paid and
 * answers the signed notification XML. That XML goes back through request() into
 * getReturnXmlForCallBack, whose data then feeds refunds. Orders stay on the server for the whole
 * run, so each order gets a random out_trade_no. Every dao() call builds a fresh WXDao, so initPay
 * on one instance only changes that instance. The last tests call SignUtils and CommonUtils
 * directly.
 */
package com.misaro.common.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misaro.common.weixin.common.CommonUtils;
import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.SignUtils;
import com.misaro.common.weixin.common.WXImplResult;
import com.misaro.common.weixin.entity.order.JsapiConfig;
import com.misaro.common.weixin.entity.order.OrderRequestEntity;
import com.misaro.common.weixin.impl.GetWXOrderInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class PayTest extends WXTestBase {

	/**
	 * The out_trade_no is "T" plus the first 8 characters of a UUID, so orders placed earlier in
	 * the run don't trip the server's duplicate-number check. The openid is needed because the
	 * server refuses a JSAPI order without one.
	 */
	private static OrderRequestEntity order(int fee) {
		OrderRequestEntity order = new OrderRequestEntity();
		order.setBody("会员卡");
		order.setOutTradeNo("T" + UUID.randomUUID().toString().substring(0, 8));
		order.setTotalFee(fee);
		order.setSpbillCreateIp("127.0.0.1");
		order.setNotifyUrl("http://shop.test/notify");
		order.setTradeType("JSAPI");
		order.setOpenid("o-buyer");
		return order;
	}

	/** Places the order and plays the paying user: answers the notification WeChat would send. */
	private static String paidNotification(OrderRequestEntity order) {
		// /stub/pay finds orders by mch_id and out_trade_no and answers 404 for an unknown one, so
		// the order must be placed first.
		assertNotNull(dao().getOrder(order));
		return HttpSend.getSend(server + "/stub/pay", "mch_id=" + MCH + "&out_trade_no=" + order.getOutTradeNo(), "stand-in");
	}

	/**
	 * Adds the signature to the caller's map before writing it out, so the map gains a "sign"
	 * entry (notificationBranches clears it before reuse). With a TreeMap the elements come out in
	 * key order.
	 */
	private static String signedXml(Map<String, String> fields) {
		StringBuilder xml = new StringBuilder("<xml>");
		fields.put("sign", SignUtils.getSign(fields, KEY));
		for (Map.Entry<String, String> field : fields.entrySet()) {
			xml.append("<" + field.getKey() + ">" + field.getValue() + "</" + field.getKey() + ">");
		}
		return xml.append("</xml>").toString();
	}

	private static String replyXml(WXImplResult result) {
		return ((JSONObject) result.getData()).getString("returnXML");
	}

	@Test
	public void orderGivesSignedParametersForThePage() {
		Map<String, Object> res = dao().getOrder(order(100));
		String prepayId = (String) res.get("prepayId");
		assertTrue(prepayId.startsWith("wx"));
		JsapiConfig config = (JsapiConfig) res.get("jsapiConfig");
		assertEquals("prepay_id=" + prepayId, config.getPackAge());
		// The page signature uses the five fields in ascending key order with "&key=" appended,
		// MD5 in upper case; the test recomputes it independently.
		String signed = "appId=" + APP + "&nonceStr=" + config.getNonceStr() + "&package=prepay_id=" + prepayId
				+ "&signType=MD5&timeStamp=" + config.getTimeStamp() + "&key=" + KEY;
		assertEquals(DigestUtils.md5Hex(signed).toUpperCase(), config.getPaySign());
		assertNull(dao().getOrder(""));
	}

	@Test
	public void orderRefusedByWeChatGivesNull() {
		// With the wrong pay key the server answers SIGNERROR. Placing the same order a second
		// time gets OUT_TRADE_NO_USED. Both cases give null.
		assertNull(dao().initPay(MCH, "another-key", CERT).getOrder(order(100)));
		OrderRequestEntity order = order(100);
		assertNotNull(dao().getOrder(order));
		assertNull(dao().getOrder(order));
	}

	@Test
	public void notificationOfAPaidOrderIsAccepted() {
		WXImplResult result = dao().getReturnXmlForCallBack(request(paidNotification(order(990))), 990);
		assertTrue(result.getMsg(), result.success());
		assertEquals("<xml><return_code>SUCCESS</return_code><return_msg></return_msg></xml>", replyXml(result));
	}

	@Test
	public void notificationBranches() {
		String genuine = paidNotification(order(500));
		// The notification was signed with KEY, so a WXDao holding another key must reject it.
		WXImplResult otherKey = dao().initPay(MCH, "another-key", CERT).getReturnXmlForCallBack(request(genuine), 500);
		assertFalse(otherKey.success());
		assertTrue(replyXml(otherKey).contains("<return_code>FAIL</return_code><return_msg>sign check fail</return_msg>"));

		// Same genuine notification for 500, but 501 is expected: the fee check alone makes it
		// fail.
		WXImplResult otherFee = dao().getReturnXmlForCallBack(request(genuine), 501);
		assertFalse(otherFee.success());
		assertTrue(replyXml(otherFee).contains("FAIL"));

		Map<String, String> fields = new TreeMap<String, String>();
		fields.put("return_code", "FAIL");
		fields.put("return_msg", "busy");
		// return_code FAIL with no result_code: a communication failure.
		WXImplResult commFail = dao().getReturnXmlForCallBack(request(signedXml(fields)), 500);
		assertFalse(commFail.success());
		assertTrue(replyXml(commFail).contains("FAIL"));

		fields.clear();
		fields.put("return_code", "SUCCESS");
		fields.put("result_code", "FAIL");
		fields.put("err_code", "NOTENOUGH");
		fields.put("total_fee", "500");
		// The trade failed, yet the reply still carries SUCCESS, as the assertion expects: the
		// notification itself was received and checked.
		WXImplResult tradeFail = dao().getReturnXmlForCallBack(request(signedXml(fields)), 500);
		assertFalse(tradeFail.success());
		assertTrue(replyXml(tradeFail).contains("SUCCESS"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void refundWithTheMerchantCertificate() {
		OrderRequestEntity order = order(800);
		// The transaction_id is read from the "parameters" object of the accepted notification's
		// data.
		String transactionId = JSONObject.fromObject(dao().getReturnXmlForCallBack(request(paidNotification(order)), 800)
				.getData()).getJSONObject("parameters").getString("transaction_id");

		WXImplResult refund = dao().refund(order.getOutTradeNo(), transactionId, "R1", "800", "300");
		assertTrue(refund.getMsg(), refund.success());
		Map<String, String> data = (Map<String, String>) refund.getData();
		assertNotNull(data.get("refund_id"));
		assertEquals("300", data.get("refund_fee"));

		// 300 is already refunded, so 300 + 600 = 900 exceeds the 800 total, and the server's
		// PARAM_ERROR text is surfaced as getMsg.
		WXImplResult tooMuch = dao().refund(order.getOutTradeNo(), transactionId, "R2", "800", "600");
		assertFalse(tooMuch.success());
		assertEquals("订单金额或退款金额与之前请求不一致", tooMuch.getMsg());

		// An empty certificate path must fail with a message mentioning the certificate (证书).
		WXImplResult noCert = dao().initPay(MCH, KEY, "").refund(order.getOutTradeNo(), transactionId, "R3", "800", "100");
		assertFalse(noCert.success());
		assertTrue(noCert.getMsg(), noCert.getMsg().contains("证书"));
	}

	@Test
	public void orderQueryFindsPlacedOrdersOnly() {
		OrderRequestEntity order = order(100);
		assertNotNull(dao().getOrder(order));
		// callApi answers camelCase keys. The order is placed but unpaid, hence NOTPAY. An order
		// never placed gives null.
		Map<String, Object> found = GetWXOrderInfo.callApi(order, APP, MCH, KEY);
		assertEquals("JSAPI", found.get("tradeType"));
		assertEquals("NOTPAY", found.get("tradeState"));
		assertNull(GetWXOrderInfo.callApi(order(100), APP, MCH, KEY));
	}

	@Test
	public void paySignSortsKeysDropsBlanksAndAppendsTheKey() {
		// Blank, null and empty values are dropped. Keys sort in plain String order, so "Z" (90)
		// comes before "a" (97). For example, c=" ", d=null and e="" vanish, leaving
		// "Z=9&a=1&b=2&key=k".
		Map<String, String> params = new HashMap<String, String>();
		params.put("b", "2");
		params.put("a", "1");
		params.put("Z", "9");
		params.put("c", " ");
		params.put("d", null);
		params.put("e", "");
		assertEquals(DigestUtils.md5Hex("Z=9&a=1&b=2&key=k").toUpperCase(), SignUtils.getSign(params, "k"));

		// serverImplSign sorts the characters of both arguments together: "k" + "cba" becomes
		// "abck", and so does "c" + "kba". Moving characters between the arguments therefore gives
		// the same lower-case hash.
		assertEquals(DigestUtils.md5Hex("abck"), SignUtils.serverImplSign("k", "cba"));
		assertEquals(SignUtils.serverImplSign("k", "cba"), SignUtils.serverImplSign("c", "kba"));
	}

	@Test
	public void randomStringsHoldTheAskedCharacters() {
		// Mode 0 gives digits 1 to 9 only, never 0. Mode 1 gives letters and digits. Mode 2 gives
		// an empty string.
		assertTrue(CommonUtils.randomStr(40, 0).matches("[1-9]{40}"));
		assertTrue(CommonUtils.randomStr(40, 1).matches("[0-9a-zA-Z]{40}"));
		assertNotEquals(CommonUtils.randomStr(30, 1), CommonUtils.randomStr(30, 1));
		assertEquals("", CommonUtils.randomStr(5, 2));
	}
}
