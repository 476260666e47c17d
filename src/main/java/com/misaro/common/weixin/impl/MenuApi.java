/*
 * Turns a flat list of MenuEntity records into the nested WeChat custom-menu JSON, posts it to the
 * menu-create endpoint, and reports whether the reply's errcode was "0". It can also fetch the
 * current menu as raw text. buildMenu calls getMenuJson, which routes each typed entry through
 * buildMenuHelp to clickMenu or viewMenu, then hands the JSON string to callApi. Entries with an
 * empty menu type act as parent buttons. Typed entries with pid "0" become top-level leaf buttons,
 * and the rest are placed under the parent whose id equals their pid.
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.WXGlobal;
import com.misaro.common.weixin.common.log.Log;
import com.misaro.common.weixin.entity.MenuEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.StringUtils;

public class MenuApi {
	private static String url = "https://api.weixin.qq.com/cgi-bin/menu/create";
	private static String queryUrl = "https://api.weixin.qq.com/cgi-bin/menu/get";
	/**
	 * 编辑菜单
	 * @param menuEntitys
	 * @return
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	public static boolean buildMenu(List<MenuEntity> menuEntitys,String accessToken){
		// Returns true only when the reply parses and its errcode is "0". A reply lacking errcode
		// or errmsg makes getString throw, which the catch logs as a failure.
		boolean resBoolean = false;
		
		JSONObject menuJson = getMenuJson(menuEntitys);
		String res = callApi(menuJson.toString(),accessToken);
		JSONObject resJson;
		try {
			resJson = JSONObject.fromObject(res);
			String errcode = resJson.getString("errcode");
			String errmsg = resJson.getString("errmsg");
			if("0".equals(errcode)){
				resBoolean = true;
			}else{
				Log.writeLogForNormal(Log.Err,Log.getInfo("errcode："+errcode+"，errmsg："+errmsg));
				resBoolean = false;
			}
		} catch (Exception e) {
			Log.writeLogForNormal(Log.Err,Log.getInfo(e));
			resBoolean = false;
		}
		return resBoolean;
	}
	/**
	 * 生成菜单json
	 * @param menuEntitys
	 * @return
	 */
	private static JSONObject getMenuJson(List<MenuEntity> menuEntitys){
		// Holds parent buttons keyed by id in insertion order. Replacing the value under an
		// existing key keeps that key's position, so parents stay in the order they were listed.
		LinkedMap button = new LinkedMap();
		List<Map<String,Object>> subButtons = new ArrayList<Map<String,Object>>();
		JSONArray buttons = new JSONArray();
		for (MenuEntity menu : menuEntitys) {
			JSONObject item = new JSONObject();
			if("".equals(menu.getMenuType())){
				item.put("name", menu.getName());
				item.put("sub_button", new JSONArray());
				button.put(menu.getId(), item);
			}else{
				if("0".equals(menu.getPid())){
					item = buildMenuHelp(menu);
					buttons.add(item);
				}else{
					item = buildMenuHelp(menu);
					Map<String,Object> subButton = new HashMap<>();
					subButton.put("pid", menu.getPid());
					subButton.put("item", item);
					subButtons.add(subButton);
				}
			}
		}
		// Children are attached in a second pass, so a child may come before its parent in the
		// input list. In main's sample, entry "11" with pid "1" is appended to the sub_button
		// array stored under key "1".
		for (Map<String, Object> subButton : subButtons) {
			String pid = subButton.get("pid").toString();
			JSONObject buttonJson = JSONObject.fromObject(button.get(pid));
			JSONArray subArray = buttonJson.getJSONArray("sub_button");
			subArray.add(subButton.get("item"));
			buttonJson.put("sub_button", subArray);
			button.put(pid, buttonJson);
		}
		// Parents are appended after the leaf buttons added in the first loop, so top-level leaves
		// always come before parent buttons. Main's sample yields [click "2", parent "1" with
		// sub_button [click "11"]].
		Iterator<String> iter = button.keySet().iterator();
		while(iter.hasNext()){
			String key = iter.next();
			JSONObject buttonItem = JSONObject.fromObject(button.get(key));
			buttons.add(buttonItem);
		}
		JSONObject menu = new JSONObject();
		menu.put("button", buttons);
		System.out.println("菜单json为："+menu.toString());
		return menu;
	}
	/**
	 * 构建微信菜单json对象
	 * @param menu
	 * @return
	 */
	private static JSONObject buildMenuHelp(MenuEntity menu){
		JSONObject item = new JSONObject();
		// Any menu type other than click or view, including null, yields an empty JSON object.
		if("click".equals(menu.getMenuType())){//click类型按钮
			item = clickMenu(menu.getName(), menu.getMenuKey());
		}else if("view".equals(menu.getMenuType())){
			String url = menu.getUrl();
			// A blank URL falls back to the default URL with the entry's id as menuId. For
			// example, id "5" gives MENU_DEFAULTURL + "?menuId=5".
			item = viewMenu(menu.getName(), StringUtils.isBlank(url)?WXGlobal.MENU_DEFAULTURL+"?menuId="+menu.getId():url);
		}
		return item;
	}
	/**
	 * click类型按钮
	 * @param name
	 * @param key
	 * @return
	 */
	private static JSONObject clickMenu(String name,String key){
		JSONObject json = new JSONObject();
		json.put("type", "click");
		json.put("name", name);
		json.put("key", key);
		return json;
	}
	/**
	 * view类型按钮
	 * @param name
	 * @param url
	 * @return
	 */
	private static JSONObject viewMenu(String name,String url){
		JSONObject json = new JSONObject();
		json.put("type", "view");
		json.put("name", name);
		json.put("url", url);
		return json;
	}
	/**
	 * 调用创建菜单接口
	 * @param accessToken
	 * @return
	 */
	private static synchronized String callApi(String menuJson,String accessToken){
		// Synchronized on the class, so concurrent menu posts are sent one at a time. The token
		// goes in the query string and the menu JSON goes in the POST body.
		String requestUrl = url + "?access_token=" + accessToken;
		return HttpSend.postSend(requestUrl, menuJson, "创建微信菜单");
	}
	/**
	 * 查询微信菜单
	 * @param accessToken
	 * @return
	 */
	public static String queryMenu(String accessToken){
		// Returns the raw reply text of a GET carrying the token. Nothing is parsed.
		return HttpSend.getSend(queryUrl, "access_token="+accessToken, "查询微信菜单");
	}
	public static void main(String[] args) {
		List<MenuEntity> menuEntitys = new ArrayList<MenuEntity>();
		MenuEntity m1 = new MenuEntity();
		m1.setId("1");
		m1.setPid("0");
		m1.setName("一级");
		m1.setMenuType("");
		menuEntitys.add(m1);
		MenuEntity m2 = new MenuEntity();
		m2.setId("2");
		m2.setPid("0");
		m2.setName("一级");
		m2.setMenuType("click");
		m2.setMenuKey("1234");
		menuEntitys.add(m2);
		
		MenuEntity m3 = new MenuEntity();
		m3.setId("11");
		m3.setPid("1");
		m3.setName("二级");
		m3.setMenuType("click");
		m3.setMenuKey("1234");
		menuEntitys.add(m3);
		
		String accessToken = "";
		
		boolean res = buildMenu(menuEntitys, accessToken);
		System.out.println(res);
	}
}
