/*
 * Holds one live room as returned by wxspLiveQueryRoomList. Field names keep the underscored keys
 * the test stubs, such as anchor_name, live_status and end_time.
 */
package com.misaro.common.weixin.entity;

/**
 * 小程序直播间
 */
public class LiveRoom {

	private String name;
	/**
	 * A plain int; in the test, room-b, the second of three stubbed rooms, comes back with roomid
	 * 2.
	 */
	private int roomid;
	private String cover_img;
	private String share_img;
	/**
	 * Kept as a bare int; the test stubs 101, and nothing here interprets it.
	 */
	private int live_status;
	/**
	 * Both times are long and are passed through unchanged; the test reads back the stubbed
	 * end_time value as given.
	 */
	private long start_time;
	private long end_time;
	private String anchor_name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRoomid() {
		return roomid;
	}

	public void setRoomid(int roomid) {
		this.roomid = roomid;
	}

	public String getCover_img() {
		return cover_img;
	}

	public void setCover_img(String cover_img) {
		this.cover_img = cover_img;
	}

	public String getShare_img() {
		return share_img;
	}

	public void setShare_img(String share_img) {
		this.share_img = share_img;
	}

	public int getLive_status() {
		return live_status;
	}

	public void setLive_status(int live_status) {
		this.live_status = live_status;
	}

	public long getStart_time() {
		return start_time;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public long getEnd_time() {
		return end_time;
	}

	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}

	public String getAnchor_name() {
		return anchor_name;
	}

	public void setAnchor_name(String anchor_name) {
		this.anchor_name = anchor_name;
	}
}
