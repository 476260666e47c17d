package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.HttpSend;

import java.io.InputStream;

import net.sf.json.JSONObject;

/**
 * 获取小程序得二维码功能的接口
 * 
 *
 */
public class GetWXSPQRCode {

	// 有限制的小程序码地址
	private static String url = "https://api.weixin.qq.com/wxa/getwxacode";
	// 无限制的小程序码地址
	private static String GET_WX_ACODEUN_LIMIT = "https://api.weixin.qq.com/wxa/getwxacodeunlimit";
	
	
	/**
	 * 获取有限制的二维码
	 * @param access_token
	 * @param width
	 * @param auto_color
	 * @param line_color
	 * @param is_hyaline
	 * @param pagePathAndParam
	 * @param saveFilePath
	 * @return
	 */
	public static boolean getWXSPQRCode(String access_token, Integer width, boolean auto_color, JSONObject line_color, boolean is_hyaline, String pagePathAndParam, String saveFilePath) {
		// The limited endpoint takes page and query together in "path". The unlimited one splits
		// them into "page" and "scene".
		JSONObject json = new JSONObject();
		json.put("path", pagePathAndParam);
		json.put("width", width);
		json.put("auto_color", auto_color);
		json.put("line_color", line_color);
		json.put("is_hyaline", is_hyaline);
		// The result is whatever postSendGFile reports. access_token is appended to the URL as
		// given, with no encoding.
		return HttpSend.postSendGFile(url+"?access_token="+access_token, json.toString(), "获取小程序qrcode",saveFilePath);

	}
	
	/**
	 * 返回流文件（不存）
	 * @param access_token
	 * @param width
	 * @param auto_color
	 * @param line_color
	 * @param is_hyaline
	 * @param pagePathAndParam
	 * @return
	 */
	public static InputStream getWXSPQRCodeInputStream(String access_token, Integer width, boolean auto_color, JSONObject line_color, boolean is_hyaline, String pagePathAndParam) {
		JSONObject json = new JSONObject();
		json.put("path", pagePathAndParam);
		json.put("width", width);
		json.put("auto_color", auto_color);
		json.put("line_color", line_color);
		json.put("is_hyaline", is_hyaline);
		// The stream comes straight from postSendStream. Nothing here reads or closes it, so that
		// is left to the caller.
		return HttpSend.postSendStream(url+"?access_token="+access_token, json.toString());
	}
	
	/**
	 * 获取无限制的二维码
	 * @param access_token
	 * @param width
	 * @param auto_color
	 * @param line_color
	 * @param is_hyaline
	 * @param page
	 * @param scene
	 * @param saveFilePath
	 * @return
	 */
	public static boolean getWXSPQRCodeUnLimit(String access_token, Integer width, boolean auto_color, JSONObject line_color, boolean is_hyaline, String page, String scene, String saveFilePath) {
		// Same body as the limited variant, except that the page parameters travel in "scene"
		// instead of being appended to the path.
		JSONObject json = new JSONObject();
		json.put("page", page);
		json.put("scene", scene);	// 欲传参数
		json.put("width", width);
		json.put("auto_color", auto_color);
		json.put("line_color", line_color);
		json.put("is_hyaline", is_hyaline);
		return HttpSend.postSendGFile(GET_WX_ACODEUN_LIMIT+"?access_token="+access_token, json.toString(), "获取小程序qrcode",saveFilePath);

	}
	
	/**
	 * 返回流文件（不存）
	 * @param access_token
	 * @param width
	 * @param auto_color
	 * @param line_color
	 * @param is_hyaline
	 * @param page 
	 * @param scene 
	 * @return
	 */
	public static InputStream getWXSPQRCodeInputStreamUnLimit(String access_token, Integer width, boolean auto_color, JSONObject line_color, boolean is_hyaline, String page, String scene) {
		// Key order here differs from the saving variant, but JSON object keys are unordered, so
		// the request is equivalent.
		JSONObject json = new JSONObject();
		json.put("scene", scene);
		json.put("page", page);
		json.put("width", width);
		json.put("auto_color", auto_color);
		json.put("line_color", line_color);
		json.put("is_hyaline", is_hyaline);
		return HttpSend.postSendStream(GET_WX_ACODEUN_LIMIT+"?access_token="+access_token, json.toString());
	}

}
