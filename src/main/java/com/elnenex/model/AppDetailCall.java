package com.elnenex.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One app's detail, with its category, channels and announcements.
 */
final class AppDetailCall extends ServerCall {
    final int appId;
    final AppDetailListener listener;

    AppDetailCall(final ServerApi api, final int appId, final AppDetailListener listener) {
        super(api);
        this.appId = appId;
        this.listener = listener;
    }

    @Override
    Object load() throws Exception {
        JSONObject obj = api.request("app?id=" + appId, null).getJSONObject("app");
        AppDetail d = new AppDetail();
        ServerApi.fill(d, obj);
        d.category = ServerApi.parseBrief(obj.optJSONObject("category"));
        d.currentChannel = ServerApi.parseBrief(obj.optJSONObject("currentChannel"));
        JSONArray channels = obj.optJSONArray("channels");
        if (channels != null) {
            d.channels = new ItemBrief[channels.length()];
            for (int i = 0; i < channels.length(); i++) {
                d.channels[i] = ServerApi.parseBrief(channels.getJSONObject(i));
            }
        }
        d.announcements = new ArrayList();
        JSONArray announcements = obj.optJSONArray("announcements");
        for (int i = 0; announcements != null && i < announcements.length(); i++) {
            Announcement a = new Announcement();
            ServerApi.fill(a, announcements.getJSONObject(i));
            d.announcements.add(a);
        }
        return d;
    }

    @Override
    void deliver(int code, Object result) {
        listener.onResult(code, (AppDetail) result);
    }
}
