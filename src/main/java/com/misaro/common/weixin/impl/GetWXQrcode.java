package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.log.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.imageio.ImageIO;

import net.sf.json.JSONObject;

/**
 * 获取微信二维码的方法
 * 
 *
 */
public class GetWXQrcode {

	// 获取二维码的ticket的url
	private static String ticketUrl = 
			"https://api.weixin.qq.com/cgi-bin/qrcode/create";
	// 获取二维码的图片的url
	private static String qrUrl = 
			"https://mp.weixin.qq.com/cgi-bin/showqrcode";
	
	/**
	 * If getTicket fails it returns "", and the image is still requested with "ticket=". The file
	 * is named after scene_id and overwrites any existing one. Returns whether the image was saved.
	 */
	public static boolean getQrcode(String access_token,String scene_id){
		// 1.先获取二维码ticket
		String ticket = getTicket(access_token,scene_id);
		// 2.通过get的方式来获取图片
		HttpURLConnection huc = 
				HttpSend.getSendConnect(qrUrl, "ticket="+ticket, "获取微信二维码");	// 链接为下载后一张jpg得图片
		// 3.获取这张图片
		try (InputStream in = huc.getInputStream()) {
			// ImageIO.read returns null when no reader recognises the stream. ImageIO.write then
			// throws an IllegalArgumentException, which this catch does not handle.
			BufferedImage image = ImageIO.read(in);
			return ImageIO.write(image, "jpg", new File("D:\\"+scene_id+".jpg"));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			huc.disconnect();
		}

	}
	
	/**
	 * 获取二维码的ticket
	 * @param access_token
	 * @param scene_id
	 * @return
	 */
	public static String getTicket(String access_token,String scene_id){
		JSONObject paramsJson = new JSONObject();
		paramsJson.put("action_name", "QR_LIMIT_SCENE");	// 固定死的二维码
		JSONObject action_info = new JSONObject();
		JSONObject scene = new JSONObject();
		scene.put("scene_id", scene_id);
		action_info.put("scene", scene);
		paramsJson.put("action_info", action_info);
		
		
		String res = HttpSend.postSend(ticketUrl+"?access_token="+access_token,paramsJson.toString(), "获取微信二维码ticket");
		JSONObject json = JSONObject.fromObject(res);
		// Any errcode key counts as failure, and the empty string goes back to the caller.
		if (json.containsKey("errcode")) {	// 返回有问题
			Log.writeLogForNormal(Log.Err, res);
			return "";	// 放空
		}else{
			return json.getString("ticket");
		}
	}
	
	
	public static void main(String[] args) {
		
		
	}

}
