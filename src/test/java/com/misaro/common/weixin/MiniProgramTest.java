/*
 * Exercises the mini program calls made through dao(). It covers QR codes saved or streamed at a
 * requested width, login by code, and decryption of profile and phone data encrypted here as the
 * client would. It also covers paging of stubbed live rooms. Users and stubs come from WXTestBase
 * helpers, and the tests expect each code to be usable for only one login.
 */
package com.misaro.common.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misaro.common.weixin.common.WXImplResult;
import com.misaro.common.weixin.entity.LiveRoom;
import com.misaro.common.weixin.entity.WXSPUserEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import net.sf.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiniProgramTest extends WXTestBase {

	/**
	 * Sixteen ASCII bytes make one AES block, Base64-encoded like the IV the client sends. Every
	 * encryption here and every decrypting call share this IV.
	 */
	private static final String IV = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.UTF_8));

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What the WeChat client hands the page: the payload encrypted with the session_key. */
	private static String encrypt(JSONObject payload, String sessionKey) throws Exception {
		// Uses the same transformation as AesCbcUtil.decrypt, so data encrypted with the
		// session_key from user() can be reversed by the library.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(sessionKey), "AES"),
				new IvParameterSpec(Base64.getDecoder().decode(IV)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void limitedCodeIsSavedOrStreamedAtTheRequestedWidth() throws Exception {
		File file = new File(folder.getRoot(), "code.png");
		// The page path carries its own query string, and a width of 280 must give an image
		// exactly 280 pixels wide.
		assertTrue(dao().getWXSPQRCode(280, true, null, false, "pages/index/login?id=1", file.getPath()));
		assertEquals(280, ImageIO.read(file).getWidth());
		// The streaming variant must also return a readable image, here 300 pixels wide.
		assertEquals(300, ImageIO.read(dao().getWXSPQRCodeInputStream(300, true, null, false, "pages/index/login?id=1")).getWidth());
		// an error reply (no path) is not saved
		assertFalse(dao().getWXSPQRCode(280, true, null, false, "", new File(folder.getRoot(), "none.png").getPath()));
	}

	@Test
	public void unlimitedCodeIsSavedOrStreamedAtTheRequestedWidth() throws Exception {
		File file = new File(folder.getRoot(), "code.png");
		assertTrue(dao().getWXSPQRCodeUnLimit(340, true, null, false, "pages/index/login", "id=0001", file.getPath()));
		assertEquals(340, ImageIO.read(file).getWidth());
		assertEquals(360, ImageIO.read(dao().getWXSPQRCodeInputStreamUnLimit(360, true, null, false, "pages/index/login", "id=0001")).getWidth());
		// A much longer scene value is expected to be refused, giving null instead of a stream.
		assertNull(dao().getWXSPQRCodeInputStreamUnLimit(360, true, null, false, "pages/index/login", "id=000000000000000000000000000000001"));
	}

	@Test
	public void loginGivesOpenidAndUnionidOnceACode() {
		JSONObject user = user(SAPP, false);
		WXSPUserEntity login = dao().wxspLogin(user.getString("code"));
		assertEquals(user.getString("openid"), login.getOpenId());
		assertTrue(login.getUnionId().startsWith("u"));
		// The same code a second time yields null, so every login needs a fresh code.
		assertNull(dao().wxspLogin(user.getString("code")));
	}

	@Test
	public void loginDecryptsTheProfile() throws Exception {
		JSONObject user = user(SAPP, false);
		JSONObject profile = new JSONObject().element("openId", user.getString("openid")).element("nickName", "小明")
				.element("gender", 1).element("city", "杭州").element("province", "浙江").element("country", "中国")
				.element("avatarUrl", "http://img.test/2.png").element("unionId", "u-1");
		// The three-argument form decrypts with the session_key tied to the code, and the fields
		// must match the JSON built above.
		WXSPUserEntity login = dao().wxspLogin(encrypt(profile, user.getString("session_key")), IV, user.getString("code"));
		assertEquals("小明", login.getNickName());
		assertEquals("杭州", login.getCity());
		assertEquals("u-1", login.getUnionId());
	}

	@Test
	public void phoneNumberIsDecrypted() throws Exception {
		JSONObject user = user(SAPP, false);
		String data = encrypt(new JSONObject().element("phoneNumber", "13912345678"), user.getString("session_key"));
		// The openid comes from the code exchange and the phone from the decrypted phoneNumber.
		WXSPUserEntity login = dao().wxspLoginGetPhone(data, IV, user.getString("code"));
		assertEquals("13912345678", login.getPhone());
		assertEquals(user.getString("openid"), login.getOpenId());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void liveRoomsFromStartAtMostLimit() {
		for (String name : new String[] { "room-a", "room-b", "room-c" }) {
			// Each stub call adds one room, so the loop leaves three rooms in the order room-a,
			// room-b, room-c.
			stub("/stub/live", new JSONObject().element("appid", APP).element("name", name).element("anchor_name", "主播")
					.element("live_status", 101).element("start_time", 1700000000L).element("end_time", 1700003600L));
		}
		// Start 1 skips room-a and limit 5 leaves the remaining two. room-b, the second stub, is
		// expected with roomid 2.
		WXImplResult result = dao().wxspLiveQueryRoomList(1, 5);
		assertTrue(result.getMsg(), result.success());
		List<LiveRoom> rooms = (List<LiveRoom>) result.getData();
		assertEquals(2, rooms.size());
		assertEquals("room-b", rooms.get(0).getName());
		assertEquals(2, rooms.get(0).getRoomid());
		assertEquals(1700003600L, rooms.get(1).getEnd_time());

		// A start of 10, beyond the three rooms, must give a failure rather than an empty list.
		assertFalse(dao().wxspLiveQueryRoomList(10, 5).success());
	}
}
