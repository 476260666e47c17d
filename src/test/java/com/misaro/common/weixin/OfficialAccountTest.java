/*
 * Exercises the official account calls: the settings report, access token caching and refresh, and
 * web authorisation. It also covers follower profiles, the JS-SDK signature, scene QR codes, the
 * follower list, menu build and query, and the OAuth state cache. Most tests take a fresh user
 * from user(APP, follows) and a token from token(), which goes through dao()'s cached access
 * token.
 */
package com.misaro.common.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misaro.common.weixin.common.WXGlobal;
import com.misaro.common.weixin.common.WXImplResult;
import com.misaro.common.weixin.common.accessTokenUtils.AccessTokenOption;
import com.misaro.common.weixin.dao.WXDao;
import com.misaro.common.weixin.entity.AccessTokenImplEntity;
import com.misaro.common.weixin.entity.MenuEntity;
import com.misaro.common.weixin.entity.WXUserEntity;
import com.misaro.common.weixin.impl.GetAccessToken;
import com.misaro.common.weixin.impl.GetJSapiTicket;
import com.misaro.common.weixin.impl.GetWXQrcode;
import com.misaro.common.weixin.impl.GetWXUsers;
import com.misaro.common.weixin.impl.MenuApi;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class OfficialAccountTest extends WXTestBase {

	/**
	 * Returns the data of dao().getAccessToken() as text; the token test below shows it is cached
	 * and fetched again once expired.
	 */
	private static String token() {
		return dao().getAccessToken().getData().toString();
	}

	@Test
	public void descReportsWhatTheSettingsAllow() {
		StringWriter out = new StringWriter();
		// "%m%n" writes each message alone followed by a line separator, so the assertions match
		// message text and line breaks only.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		Logger.getRootLogger().addAppender(appender);
		try {
			// The first chain passes an empty certificate path, which is what produces the refund
			// notice asserted below.
			new WXDao().init(APP, SECRET).initSapp(SAPP, SSECRET).initPay(MCH, KEY, "").desc();
			new WXDao().initPay(MCH, KEY, CERT).desc();
		} finally {
			// Removed in finally so that later tests do not write into this buffer.
			Logger.getRootLogger().removeAppender(appender);
		}
		String log = out.toString();
		assertTrue(log, log.contains("当前可以使用登录功能。\r\n可以使用支付功能。\r\n未设置证书地址，不能使用退款功能。"));
		// without appId nothing else is reported, whatever pay holds
		assertTrue(log, log.contains("appId和appSecret不能为空。\r\n\n"));
	}

	@Test
	public void accessTokenIsCachedRefetchedWhenExpiredAndASetOneWins() {
		String first = token();
		assertNotNull(GetWXUsers.getWXUsers(first, ""));
		// Without refresh, the cached token comes back unchanged.
		assertEquals(first, GetAccessToken.getAccessToken(APP, SECRET, false).getData());

		// An expiry of 0 seconds should make the cached entry expired at once, so token() is
		// expected to fetch a new one.
		AccessTokenOption.addToken(APP, SECRET, "stale", 0);
		String fresh = token();
		assertNotEquals("stale", fresh);
		assertNotNull(GetWXUsers.getWXUsers(fresh, ""));

		// refresh fetches anew even while the cached token lives
		assertNotEquals(fresh, GetAccessToken.getAccessToken(APP, SECRET, true).getData());

		// A token set on the dao is returned as given, ahead of any fetched one.
		assertEquals("given", dao().setAccessToken("given").getAccessToken().getData());

		// Nothing is expected to listen on port 1, so the forced refresh fails. The finally
		// restores the base server so later calls reach it.
		System.setProperty("wx.server", "http://localhost:1");
		try {
			assertFalse(GetAccessToken.getAccessToken(APP, SECRET, true).success());
		} finally {
			System.setProperty("wx.server", server);
		}

		// With a wrong secret, the error code from the reply must appear in the message.
		WXImplResult wrong = GetAccessToken.getAccessToken(APP, "wrong", false);
		assertFalse(wrong.success());
		assertTrue(wrong.getMsg(), wrong.getMsg().contains("40125"));
	}

	@Test
	public void webAuthorisationCodeGivesTokenAndOpenid() {
		JSONObject user = user(APP, true);
		AccessTokenImplEntity auth = dao().getAccessTokenInfo(user.getString("code"));
		assertEquals(user.getString("openid"), auth.getOpenid());
		assertNotNull(auth.getAccess_token());
		// expires_in is compared as text, matching its String field.
		assertEquals("7200", auth.getExpires_in());
	}

	@Test
	public void followerProfileIsFilledOnlyForFollowers() {
		// A follower's lookup is expected to return the full profile.
		WXUserEntity follower = dao().getWXUserInfoHas(user(APP, true).getString("openid"));
		assertEquals("1", follower.getSubscribe());
		assertEquals("张三", follower.getNickname());
		assertEquals("深圳", follower.getCity());
		assertEquals("1", follower.getSex());

		String other = user(APP, false).getString("openid");
		WXUserEntity notFollowing = dao().getWXUserInfoHas(other);
		assertEquals(other, notFollowing.getOpenid());
		assertEquals("0", notFollowing.getSubscribe());
		// A non-follower's reply carries only openid and subscribe, so nickname stays null.
		assertNull(notFollowing.getNickname());
	}

	@Test
	public void profileThroughTheUsersWebToken() {
		JSONObject user = user(APP, false);
		String openid = user.getString("openid");
		AccessTokenImplEntity auth = dao().getAccessTokenInfo(user.getString("code"));
		// Uses the user's own web token rather than the account token, so the profile comes back
		// even though this user does not follow.
		WXUserEntity profile = dao().getWXUserInfoNo(openid, auth.getAccess_token());
		assertEquals("张三", profile.getNickname());
		assertEquals("中国", profile.getCountry());
		assertEquals("http://img.test/1.png", profile.getHeadimgurl());
	}

	@Test
	public void jsSdkSignatureCoversTheTicketAndPage() {
		String url = "http://shop.test/page?id=1";
		Map<String, String> sign = dao().getSignature(url);
		String ticket = GetJSapiTicket.getJSapiTicket(token());
		assertNotEquals("", ticket);
		assertEquals(APP, sign.get("wxgzhId"));
		// Recomputes the signature as the SHA-1 hex of the four pairs jsapi_ticket, noncestr,
		// timestamp and url, in that order, joined by &. The page URL is used exactly as passed.
		assertEquals(DigestUtils.sha1Hex("jsapi_ticket=" + ticket + "&noncestr=" + sign.get("nonceStr") + "&timestamp="
				+ sign.get("timestamp") + "&url=" + url), sign.get("signature"));
	}

	@Test
	public void sceneQrcodeTicketThenImage() throws Exception {
		assertTrue(GetWXQrcode.getTicket(token(), "2001").length() > 0);
		// A bad token gives an empty ticket, not null.
		assertEquals("", GetWXQrcode.getTicket("bad-token", "2001"));

		// getQrcode is expected to write the image to this fixed path named after the scene; the
		// file is deleted even when the width check fails.
		File saved = new File("D:\\2002.jpg");
		try {
			GetWXQrcode.getQrcode(token(), "2002");
			assertEquals(430, ImageIO.read(saved).getWidth());
		} finally {
			saved.delete();
		}
	}

	@Test
	public void followerListHoldsTheFollowers() {
		String a = user(APP, true).getString("openid");
		String b = user(APP, true).getString("openid");
		String notFollowing = user(APP, false).getString("openid");
		List<String> openids = new ArrayList<String>();
		// Collects only the openids, since membership is all the assertions check.
		for (WXUserEntity user : GetWXUsers.getWXUsers(token(), "")) {
			openids.add(user.getOpenid());
		}
		assertTrue(openids.containsAll(Arrays.asList(a, b)));
		// user(APP, false) is not a follower, so its openid must be missing from the list.
		assertFalse(openids.contains(notFollowing));
		assertNull(GetWXUsers.getWXUsers("bad-token", ""));
	}

	/**
	 * Builds a menu row with null and "" passed through as given, because the empty-url case
	 * matters below.
	 */
	private static MenuEntity menu(String id, String pid, String name, String type, String key, String url) {
		MenuEntity menu = new MenuEntity();
		menu.setId(id);
		menu.setPid(pid);
		menu.setName(name);
		menu.setMenuType(type);
		menu.setMenuKey(key);
		menu.setUrl(url);
		return menu;
	}

	@Test
	public void menuIsBuiltFromRowsAndQueriedBack() {
		// The rows are out of order, a child before its parent, and buildMenu must still nest them
		// by pid.
		List<MenuEntity> rows = Arrays.asList(
				menu("11", "1", "签到", "click", "SIGN", null),
				menu("1", "0", "服务", "", null, null),
				menu("2", "0", "首页", "view", null, "http://shop.test/"),
				menu("12", "1", "订单", "view", null, ""));
		assertTrue(MenuApi.buildMenu(rows, token()));
		assertFalse(MenuApi.buildMenu(rows, "bad-token"));

		JSONArray buttons = JSONObject.fromObject(MenuApi.queryMenu(token())).getJSONObject("menu").getJSONArray("button");
		// Two top-level buttons are expected: the view row with id 2 first and the parent with id
		// 1 second, as the assertions below check.
		assertEquals(2, buttons.size());
		assertEquals("http://shop.test/", buttons.getJSONObject(0).getString("url"));
		JSONObject parent = buttons.getJSONObject(1);
		assertEquals("服务", parent.getString("name"));
		JSONArray children = parent.getJSONArray("sub_button");
		assertEquals("SIGN", children.getJSONObject(0).getString("key"));
		// Row 12 is a view row with an empty url, so it must come back as the default menu URL
		// with its id appended.
		assertEquals(WXGlobal.MENU_DEFAULTURL + "?menuId=12", children.getJSONObject(1).getString("url"));
	}

	@Test
	public void oauthStateIsKeptReadAndDropped() {
		// The cache maps a state value to a path; after deleting it, the lookup gives null.
		WXGlobal.insertStateCatch("s1", "/orders");
		assertEquals("/orders", WXGlobal.getStateCatch("s1"));
		WXGlobal.deleteStateCatch("s1");
		assertNull(WXGlobal.getStateCatch("s1"));
	}
}
