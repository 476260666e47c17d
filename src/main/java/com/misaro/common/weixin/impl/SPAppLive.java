/*
 * Fetches one page of live rooms by posting start and limit as a JSON body, with the access token
 * in the URL. The reply's room_info array is mapped onto LiveRoom beans and wrapped in a success
 * WXImplResult.
 */
package com.misaro.common.weixin.impl;

import com.misaro.common.weixin.common.HttpSend;
import com.misaro.common.weixin.common.WXImplResult;
import com.misaro.common.weixin.entity.LiveRoom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class SPAppLive {
    private static final String liveRoomList = "https://api.weixin.qq.com/wxa/business/getliveinfo?access_token=";

    /**
     * 获取直播间列表
     * @param accessToken
     * @param start
     * @param limit
     * @return
     */
    @SuppressWarnings("unchecked")
    public static WXImplResult queryLiveRoomList(String accessToken, int start, int limit){
        Map<String, Object> data = new HashMap<>(2);
        data.put("start", start);
        data.put("limit", limit);
        // Any failure, including a reply without room_info, is caught and returned as a failure
        // result carrying the exception message.
        try {
            String result = HttpSend.postSend(liveRoomList + accessToken, JSONObject.fromObject(data), "获取微信直播间列表");
            JSONArray roomInfo = JSONObject.fromObject(result).getJSONArray("room_info");
            List<LiveRoom> liveRooms = (List<LiveRoom>) JSONArray.toCollection(roomInfo, LiveRoom.class);
            return WXImplResult.genSuccess(liveRooms);
        } catch (Exception e) {
            e.printStackTrace();
            return WXImplResult.genFail(e.getLocalizedMessage());
        }
    }
}
