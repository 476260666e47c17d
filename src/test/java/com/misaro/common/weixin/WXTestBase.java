package com.misaro.common.weixin;

import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.dao.WXDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;

import wxserver.WXServerStub;

/**
 * Starts the WeChat stand-in once for the whole run and points the library at it with wx.server.
 */
public abstract class WXTestBase {

	protected static final String APP = "wx8888888888888888";
	protected static final String SECRET = "appsecret";
	protected static final String SAPP = "wx9999999999999999";
	protected static final String SSECRET = "sappsecret";
	protected static final String MCH = "1900000109";
	protected static final String KEY = "paykey";
	protected static final String CERT = "src/test/resources/refund.p12";

	protected static String server;

	@BeforeClass
	public static void startStandIn() throws IOException {
		if (server == null) {
			int port = WXServerStub.start(0, "app:" + APP + ":" + SECRET, "app:" + SAPP + ":" + SSECRET, "mch:" + MCH + ":" + KEY).getPort();
			server = "http://localhost:" + port;
			System.setProperty("wx.server", server);
		}
	}

	protected static WXDao dao() {
		return new WXDao().init(APP, SECRET).initSapp(SAPP, SSECRET).initPay(MCH, KEY, CERT);
	}

	/** A stub-only call: POSTs the JSON body to the stand-in. */
	protected static JSONObject stub(String path, JSONObject body) {
		return JSONObject.fromObject(HttpSend.postSend(server + path, body, "stand-in"));
	}

	/** Creates a WeChat user of the app; answers its openid, one-time code and session_key. */
	protected static JSONObject user(String appid, boolean follows) {
		return stub("/stub/user", new JSONObject().element("appid", appid).element("nickname", "张三").element("sex", 1)
				.element("city", "深圳").element("province", "广东").element("country", "中国")
				.element("headimgurl", "http://img.test/1.png").element("subscribe", follows).element("phone", "13800138000"));
	}

	/** The request a servlet container hands over for a POSTed body. */
	protected static HttpServletRequest request(final String body) {
		return (HttpServletRequest) Proxy.newProxyInstance(WXTestBase.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> new BufferedReader(new StringReader(body)));
	}
}
