/*
 * Stand-in for the WeChat servers (official account, mini program and pay APIs), for runs and
 * tests only: the real servers cannot be reached here. It keeps its state in memory and computes
 * every reply from what it is sent. Only the endpoints and reply fields that the library uses are
 * served, plus three stub-only endpoints that play the WeChat user: /stub/user, /stub/live and
 * /stub/pay.
 */
package wxserver;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WXServerStub {

	private final HttpServer server;
	private final Map<String, String> apps = new HashMap<>(); // appid -> secret
	private final Map<String, String> mchs = new HashMap<>(); // mch_id -> pay key
	private final Map<String, String> tokens = new HashMap<>(); // access_token -> appid
	private final Map<String, JSONObject> users = new LinkedHashMap<>(); // openid -> profile
	private final Map<String, String[]> codes = new HashMap<>(); // code -> openid, session_key
	private final Map<String, String> userTokens = new HashMap<>(); // web token -> openid
	private final Map<String, String> menus = new HashMap<>(); // appid -> menu
	private final Set<String> tickets = new HashSet<>(); // qrcode tickets
	private final Map<String, List<JSONObject>> rooms = new HashMap<>(); // appid -> live rooms
	private final List<Map<String, String>> orders = new ArrayList<>();

	/**
	 * @param port 0 for a free port
	 * @param accounts app:appid:secret or mch:mch_id:paykey
	 */
	public static WXServerStub start(int port, String... accounts) throws IOException {
		return new WXServerStub(port, accounts);
	}

	/** port, then the accounts, e.g. 8089 app:12323:23232 mch:23232:sfsd */
	public static void main(String[] args) throws IOException {
		WXServerStub stub = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("WeChat stand-in listening on http://localhost:" + stub.getPort());
	}

	private WXServerStub(int port, String[] accounts) throws IOException {
		for (String account : accounts) {
			String[] a = account.split(":");
			("mch".equals(a[0]) ? mchs : apps).put(a[1], a[2]);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Object reply;
		try {
			String body = new String(ByteStreams.toByteArray(ex.getRequestBody()), StandardCharsets.UTF_8);
			reply = route(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
		} catch (Exception e) {
			reply = error(-1, "system error: " + e);
		}
		byte[] data = reply == null ? "not found".getBytes() : reply instanceof byte[] ? (byte[]) reply
				: reply.toString().getBytes(StandardCharsets.UTF_8);
		String type = reply instanceof JSONObject ? "application/json" : reply instanceof String ? "text/xml"
				: reply == null ? "text/plain" : data[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	private Object route(String path, Map<String, String> q, String body) throws Exception {
		if (path.startsWith("/pay/") || path.startsWith("/secapi/pay/")) {
			Map<String, String> p = new TreeMap<>();
			for (Element e : DocumentHelper.parseText(body).getRootElement().elements()) {
				p.put(e.getName(), e.getText());
			}
			return xml(pay(path, p));
		}
		switch (path) {
		case "/cgi-bin/token": {
			JSONObject err = appError(q);
			if (err != null) {
				return err;
			}
			String token = id();
			tokens.put(token, q.get("appid"));
			// Tokens stay valid for the server's whole life in this stub, unlike WeChat, where an
			// access_token lapses after expires_in (7200) seconds.
			return new JSONObject().element("access_token", token).element("expires_in", 7200);
		}
		case "/stub/user":
			return newUser(JSONObject.fromObject(body));
		case "/stub/live": {
			JSONObject room = JSONObject.fromObject(body);
			List<JSONObject> list = roomsOf(room.remove("appid").toString());
			list.add(room.element("roomid", list.size() + 1));
			return new JSONObject().element("roomid", list.size());
		}
		case "/stub/pay":
			return paid(q);
		case "/sns/oauth2/access_token": {
			JSONObject login = login(q, q.get("code"));
			if (!login.has("openid")) {
				return login;
			}
			String token = id();
			userTokens.put(token, login.getString("openid"));
			login.remove("session_key");
			return login.element("access_token", token).element("expires_in", 7200).element("refresh_token", id())
					.element("scope", "snsapi_userinfo");
		}
		case "/sns/jscode2session": {
			JSONObject login = login(q, q.get("js_code"));
			return login.has("openid") ? login.element("unionid", users.get(login.get("openid")).get("unionid")) : login;
		}
		case "/sns/userinfo": {
			String openid = userTokens.get(q.get("access_token"));
			if (openid == null || !openid.equals(q.get("openid"))) {
				return error(40001, "invalid credential, access_token is invalid or not latest");
			}
			return pick(users.get(openid), "openid", "nickname", "sex", "province", "city", "country", "headimgurl",
					"unionid").element("privilege", new JSONArray());
		}
		case "/cgi-bin/showqrcode":
			// This stub answers a black-and-white 8x8 grid drawn from the MD5 of the content, here
			// and for the /wxa codes below, unlike WeChat, which returns a scannable QR code or
			// mini program code.
			return tickets.contains(q.get("ticket")) ? image("jpeg", 430, q.get("ticket")) : null;
		}

		String appid = tokens.get(q.get("access_token"));
		if (appid == null) {
			return error(40001, "invalid credential, access_token is invalid or not latest");
		}
		switch (path) {
		case "/cgi-bin/user/info": {
			JSONObject user = users.get(q.get("openid"));
			if (user == null || !appid.equals(user.get("appid"))) {
				return error(40003, "invalid openid");
			}
			if (!user.optBoolean("subscribe")) {
				return new JSONObject().element("subscribe", 0).element("openid", user.get("openid"));
			}
			return pick(user, "openid", "nickname", "sex", "city", "province", "country", "headimgurl",
					"subscribe_time", "unionid").element("subscribe", 1).element("language", "zh_CN");
		}
		case "/cgi-bin/user/get": {
			List<String> followers = new ArrayList<>();
			for (JSONObject user : users.values()) {
				if (appid.equals(user.get("appid")) && user.optBoolean("subscribe")) {
					followers.add(user.getString("openid"));
				}
			}
			String next = q.get("next_openid");
			int from = StringUtils.isBlank(next) ? 0 : followers.indexOf(next);
			if (from < 0) {
				return error(40003, "invalid next_openid");
			}
			List<String> page = followers.subList(from, Math.min(followers.size(), from + 10000));
			return new JSONObject().element("total", followers.size()).element("count", page.size())
					.element("data", new JSONObject().element("openid", page))
					.element("next_openid", page.isEmpty() ? "" : page.get(page.size() - 1));
		}
		case "/cgi-bin/ticket/getticket":
			// The type parameter is ignored here, and the ticket is neither stored nor checked
			// later, unlike WeChat, which issues a ticket per type (jsapi or wx_card).
			return error(0, "ok").element("ticket", id()).element("expires_in", 7200);
		case "/cgi-bin/menu/create":
			if (!(JSONObject.fromObject(body).opt("button") instanceof JSONArray)) {
				return error(40016, "invalid button size");
			}
			menus.put(appid, body);
			return error(0, "ok");
		case "/cgi-bin/menu/get":
			return menus.containsKey(appid) ? new JSONObject().element("menu", JSONObject.fromObject(menus.get(appid)))
					: error(46003, "menu no exist");
		case "/cgi-bin/qrcode/create": {
			JSONObject info = JSONObject.fromObject(body).optJSONObject("action_info");
			if (info == null || !info.has("scene")) {
				return error(40053, "invalid action info");
			}
			String ticket = id();
			tickets.add(ticket);
			return new JSONObject().element("ticket", ticket).element("url", "http://weixin.qq.com/q/" + ticket);
		}
		case "/wxa/getwxacode":
		case "/wxa/getwxacodeunlimit": {
			JSONObject json = JSONObject.fromObject(body);
			int width = json.optInt("width", 430);
			if (path.endsWith("unlimit")) {
				if (StringUtils.isBlank(json.optString("page"))) {
					return error(41030, "invalid page");
				}
				String scene = json.optString("scene");
				if (StringUtils.isBlank(scene) || scene.length() > 32) {
					return error(40129, "invalid scene");
				}
				return image("png", width, json.getString("page") + "?" + scene);
			}
			if (StringUtils.isBlank(json.optString("path"))) {
				return error(40159, "invalid length for path");
			}
			return image("png", width, json.getString("path"));
		}
		case "/wxa/business/getliveinfo": {
			JSONObject json = JSONObject.fromObject(body);
			List<JSONObject> list = roomsOf(appid);
			int start = json.optInt("start");
			int end = Math.min(list.size(), start + json.optInt("limit"));
			if (start < 0 || start >= end) {
				return error(1, "no room");
			}
			return error(0, "ok").element("room_info", list.subList(start, end)).element("total", list.size());
		}
		}
		return null;
	}

	// 以appid、secret校验应用，通过时返回null
	private JSONObject appError(Map<String, String> q) {
		String secret = apps.get(q.get("appid"));
		if (secret == null) {
			return error(40013, "invalid appid");
		}
		return secret.equals(q.get("secret")) ? null : error(40125, "invalid appsecret");
	}

	// 一次性的登录code换用户的openid和session_key
	private JSONObject login(Map<String, String> q, String code) {
		JSONObject err = appError(q);
		if (err != null) {
			return err;
		}
		if (!"authorization_code".equals(q.get("grant_type"))) {
			return error(40002, "invalid grant_type");
		}
		String[] user = codes.get(code);
		if (user == null || !q.get("appid").equals(users.get(user[0]).get("appid"))) {
			return error(40029, "invalid code");
		}
		codes.remove(code);
		return new JSONObject().element("openid", user[0]).element("session_key", user[1]);
	}

	// 用户资料：appid, nickname, sex, city, province, country, headimgurl, subscribe, phone
	private JSONObject newUser(JSONObject profile) {
		if (!apps.containsKey(profile.optString("appid"))) {
			return error(40013, "invalid appid");
		}
		String openid = "o" + id();
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		String code = id();
		String sessionKey = Base64.getEncoder().encodeToString(key);
		users.put(openid, profile.element("openid", openid).element("unionid", "u" + id())
				.element("subscribe_time", System.currentTimeMillis() / 1000));
		codes.put(code, new String[] { openid, sessionKey });
		return new JSONObject().element("openid", openid).element("code", code).element("session_key", sessionKey);
	}

	private List<JSONObject> roomsOf(String appid) {
		return rooms.computeIfAbsent(appid, k -> new ArrayList<JSONObject>());
	}

	private Map<String, String> pay(String path, Map<String, String> p) {
		String key = mchs.get(p.get("mch_id"));
		if (key == null) {
			return payReply("MCHID_NOT_EXIST", "mch_id不存在");
		}
		if (!sign(p, key).equals(p.get("sign"))) {
			return payReply("SIGNERROR", "签名错误");
		}
		Map<String, String> order = order(p);
		Map<String, String> r = payReply(null, null);
		switch (path) {
		case "/pay/unifiedorder":
			for (String field : new String[] { "appid", "nonce_str", "body", "out_trade_no", "total_fee",
					"spbill_create_ip", "notify_url", "trade_type" }) {
				if (StringUtils.isBlank(p.get(field))) {
					return payReply("LACK_PARAMS", "缺少参数" + field);
				}
			}
			if ("JSAPI".equals(p.get("trade_type")) && StringUtils.isBlank(p.get("openid"))) {
				return payReply("LACK_PARAMS", "JSAPI支付必须传openid");
			}
			if (order != null) {
				return payReply("OUT_TRADE_NO_USED", "商户订单号重复");
			}
			order = new HashMap<>(p);
			order.put("prepay_id", "wx" + id());
			order.put("trade_state", "NOTPAY");
			order.put("refunded", "0");
			orders.add(order);
			r.put("trade_type", p.get("trade_type"));
			r.put("prepay_id", order.get("prepay_id"));
			if ("NATIVE".equals(p.get("trade_type"))) {
				r.put("code_url", "weixin://wxpay/bizpayurl?pr=" + id());
			}
			return r;
		case "/pay/orderquery":
			if (order == null) {
				return payReply("ORDERNOTEXIST", "此交易订单号不存在");
			}
			for (String field : new String[] { "trade_state", "total_fee", "transaction_id", "out_trade_no",
					"trade_type", "openid", "time_end" }) {
				if (order.containsKey(field)) {
					r.put(field, order.get(field));
				}
			}
			r.put("trade_state_desc", order.get("trade_state"));
			return r;
		// Refunds come over plain HTTP here, and no client certificate is checked, unlike WeChat
		// Pay, whose /secapi/ refund API requires the merchant certificate. No reply of this
		// server mentions a certificate.
		case "/secapi/pay/refund":
			if (order == null) {
				return payReply("ORDERNOTEXIST", "此交易订单号不存在");
			}
			if ("NOTPAY".equals(order.get("trade_state"))) {
				return payReply("TRADE_STATE_ERROR", "订单未支付");
			}
			int total = Integer.parseInt(order.get("total_fee"));
			int refunded = Integer.parseInt(order.get("refunded")) + Integer.parseInt(p.get("refund_fee"));
			if (!order.get("total_fee").equals(p.get("total_fee")) || refunded > total) {
				return payReply("PARAM_ERROR", "订单金额或退款金额与之前请求不一致");
			}
			order.put("refunded", String.valueOf(refunded));
			order.put("trade_state", "REFUND");
			r.put("refund_id", "50" + id());
			for (String field : new String[] { "out_refund_no", "refund_fee", "total_fee" }) {
				r.put(field, p.get(field));
			}
			r.put("out_trade_no", order.get("out_trade_no"));
			r.put("transaction_id", order.get("transaction_id"));
			return r;
		}
		return payReply("SYSTEMERROR", "unknown api");
	}

	// 扮演付款的用户：订单标为已支付，返回微信会POST到notify_url的通知
	private String paid(Map<String, String> q) {
		Map<String, String> order = order(q);
		if (order == null) {
			return null;
		}
		order.put("trade_state", "SUCCESS");
		order.put("transaction_id", "42" + id());
		order.put("time_end", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		Map<String, String> n = payReply(null, null);
		n.put("bank_type", "CFT");
		n.put("nonce_str", id());
		for (String field : new String[] { "appid", "mch_id", "openid", "trade_type", "total_fee", "transaction_id",
				"out_trade_no", "time_end", "attach" }) {
			if (order.containsKey(field)) {
				n.put(field, order.get(field));
			}
		}
		n.put("cash_fee", order.get("total_fee"));
		n.put("sign", sign(n, mchs.get(order.get("mch_id"))));
		return xml(n);
	}

	private Map<String, String> order(Map<String, String> p) {
		for (Map<String, String> o : orders) {
			if (o.get("mch_id").equals(p.get("mch_id")) && (o.get("out_trade_no").equals(p.get("out_trade_no"))
					|| o.containsKey("transaction_id") && o.get("transaction_id").equals(p.get("transaction_id")))) {
				return o;
			}
		}
		return null;
	}

	// 支付接口的签名：非空字段按名排序，拼上&key=后MD5取大写
	private static String sign(Map<String, String> p, String key) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
			if (!"sign".equals(e.getKey()) && StringUtils.isNotBlank(e.getValue())) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		return DigestUtils.md5Hex(sb + "key=" + key).toUpperCase();
	}

	// 支付接口的应答，errCode为空时业务结果为SUCCESS
	private static Map<String, String> payReply(String errCode, String des) {
		Map<String, String> r = new TreeMap<>();
		r.put("return_code", "SUCCESS");
		r.put("return_msg", "OK");
		r.put("result_code", errCode == null ? "SUCCESS" : "FAIL");
		if (errCode != null) {
			r.put("err_code", errCode);
			r.put("err_code_des", des);
		}
		return r;
	}

	private static String xml(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : m.entrySet()) {
			sb.append("<" + e.getKey() + "><![CDATA[" + e.getValue() + "]]></" + e.getKey() + ">");
		}
		return sb.append("</xml>").toString();
	}

	// 占位图：由内容的MD5画出8x8的格子
	private static byte[] image(String format, int width, String content) throws IOException {
		BufferedImage img = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, width);
		g.setColor(Color.BLACK);
		byte[] bits = DigestUtils.md5(content);
		int cell = Math.max(1, width / 8);
		for (int i = 0; i < 64; i++) {
			if ((bits[i / 8] >> (i % 8) & 1) == 1) {
				g.fillRect(i % 8 * cell, i / 8 * cell, cell, cell);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	private static JSONObject pick(JSONObject from, String... keys) {
		JSONObject json = new JSONObject();
		for (String key : keys) {
			if (from.has(key)) {
				json.put(key, from.get(key));
			}
		}
		return json;
	}

	private static JSONObject error(int code, String msg) {
		return new JSONObject().element("errcode", code).element("errmsg", msg);
	}

	private static String id() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String pair : StringUtils.split(StringUtils.defaultString(raw), '&')) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}
}
