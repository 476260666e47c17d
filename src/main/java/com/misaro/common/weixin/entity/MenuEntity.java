/*
 * One row of a flat menu table. MenuApi.buildMenu nests the rows by pid into top-level buttons and
 * sub-buttons, and the test shows it does so whatever the row order.
 */
package com.misaro.common.weixin.entity;

/**
 * 公众号菜单：menuType为空时是一级菜单，pid为0时是一级按钮
 */
public class MenuEntity {

	private String id;
	/**
	 * "0" marks a top-level button; any other value is the id of the parent row.
	 */
	private String pid;
	private String name;
	private String menuType;
	private String menuKey;
	/**
	 * In the test, a view row with an empty url is sent as WXGlobal.MENU_DEFAULTURL plus
	 * "?menuId=" and the row's id.
	 */
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMenuType() {
		return menuType;
	}

	public void setMenuType(String menuType) {
		this.menuType = menuType;
	}

	public String getMenuKey() {
		return menuKey;
	}

	public void setMenuKey(String menuKey) {
		this.menuKey = menuKey;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
