/*
 * Sends GET and POST requests over HttpURLConnection, and every public method opens its connection
 * through open. open may send the WeChat hosts to the server named in the wx.server system
 * property instead. POST calls go through post, which can attach a client-certificate socket
 * factory and writes the body as UTF-8. The reply is then read whole as UTF-8 text, or saved or
 * streamed when its content type is an image. An IOException is logged at error level under the
 * caller's desc and turned into null or false.
 */
package com.misaro.common.weixin.common;

import com.google.common.io.ByteStreams;
import com.misaro.common.weixin.common.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP请求，UTF-8。desc 为出错日志中的接口名称，返回内容由调用方按需记录。
 * 设置了系统属性 wx.server（如 http://localhost:8089）时，微信接口地址的协议和主机换成它。
 */
public class HttpSend {

	/**
	 * The pattern is anchored at the start, so only the https scheme plus one of the three host
	 * names is replaced; path and query stay as they were.
	 */
	private static final String WX_HOSTS = "^https://(api|api\\.mch|mp)\\.weixin\\.qq\\.com";

	/**
	 * GET url?params，返回内容，请求失败时返回null
	 */
	public static String getSend(String url, String params, String desc) {
		try {
			// An empty params still leaves a trailing "?". An error status makes getInputStream
			// throw IOException, so that case also returns null.
			return read(open(url + "?" + params));
		} catch (IOException e) {
			Log.writeLogForNormal(Log.Err, desc + "请求失败：" + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * GET url?params，返回打开的连接
	 */
	public static HttpURLConnection getSendConnect(String url, String params, String desc) {
		try {
			// The caller owns the connected HttpURLConnection and must read it and close it.
			HttpURLConnection conn = open(url + "?" + params);
			conn.connect();
			return conn;
		} catch (IOException e) {
			Log.writeLogForNormal(Log.Err, desc + "请求失败：" + e.getLocalizedMessage());
			return null;
		}
	}

	public static String postSend(String url, Object body, String desc) {
		return postSend(url, body, desc, null);
	}

	/**
	 * POST body，返回内容，请求失败时返回null
	 * @param ssl 不为空时，https请求带上其中的商户证书
	 */
	public static String postSend(String url, Object body, String desc, SSLSocketFactory ssl) {
		try {
			return read(post(url, body, ssl));
		} catch (IOException e) {
			Log.writeLogForNormal(Log.Err, desc + "请求失败：" + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * POST body，返回图片时存到 saveFilePath 并返回true，返回错误信息时返回false
	 */
	public static boolean postSendGFile(String url, String body, String desc, String saveFilePath) {
		try {
			HttpURLConnection conn = post(url, body, null);
			// A reply that is not an image is read as text and logged as the error, and nothing is
			// written to saveFilePath.
			if (!isImage(conn)) {
				Log.writeLogForNormal(Log.Err, desc + "返回错误：" + read(conn));
				return false;
			}
			// REPLACE_EXISTING overwrites any file already at the path instead of failing.
			Files.copy(conn.getInputStream(), Paths.get(saveFilePath), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			Log.writeLogForNormal(Log.Err, desc + "请求失败：" + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * POST body，返回图片流，返回错误信息时返回null
	 */
	public static InputStream postSendStream(String url, String body) {
		try {
			HttpURLConnection conn = post(url, body, null);
			if (isImage(conn)) {
				// The caller must close the returned stream.
				return conn.getInputStream();
			}
			Log.writeLogForNormal(Log.Err, url + "返回错误：" + read(conn));
		} catch (IOException e) {
			Log.writeLogForNormal(Log.Err, url + "请求失败：" + e.getLocalizedMessage());
		}
		return null;
	}

	private static HttpURLConnection open(String url) throws IOException {
		String server = System.getProperty("wx.server");
		if (StringUtils.isNotBlank(server)) {
			// Example: with wx.server set to a local test server, a request to one of the matched
			// hosts keeps its path and query but goes to that server.
			url = url.replaceFirst(WX_HOSTS, server);
		}
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static HttpURLConnection post(String url, Object body, SSLSocketFactory ssl) throws IOException {
		HttpURLConnection conn = open(url);
		// The factory is only applied to https connections, so a plain http URL, such as a
		// redirected wx.server, goes out without the certificate.
		if (ssl != null && conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(ssl);
		}
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		// The body is fully written and closed before the caller reads; the response is fetched
		// when its stream or content type is first asked for.
		out.close();
		return conn;
	}

	private static boolean isImage(HttpURLConnection conn) {
		// A missing Content-Type gives null, which StringUtils.startsWith treats as not an image.
		return StringUtils.startsWith(conn.getContentType(), "image");
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try (InputStream in = conn.getInputStream()) {
			return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
		}
	}
}
