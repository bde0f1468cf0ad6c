/*
 * Fetches one app from the "app" endpoint and builds an AppDetail. Plain fields are copied by
 * reflection, and the nested objects and arrays that fill cannot set are parsed by hand. The
 * executor runs load off the main thread, and deliver hands the code and the detail, null on
 * failure, to the listener.
 */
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
        AppDetail detail = new AppDetail();
        // fill skips ItemBrief, ItemBrief[] and List fields, so category, the channels and the
        // announcements are set below.
        ServerApi.fill(detail, obj);
        detail.category = ServerApi.parseBrief(obj.optJSONObject("category"));
        detail.currentChannel = ServerApi.parseBrief(obj.optJSONObject("currentChannel"));
        JSONArray channels = obj.optJSONArray("channels");
        if (channels != null) {
            detail.channels = new ItemBrief[channels.length()];
            for (int i = 0; i < channels.length(); i++) {
                detail.channels[i] = ServerApi.parseBrief(channels.getJSONObject(i));
            }
        }
        // The announcement list is always created, empty when the key is absent, while channels
        // stays null in that case.
        detail.announcements = new ArrayList();
        JSONArray announcements = obj.optJSONArray("announcements");
        for (int i = 0; announcements != null && i < announcements.length(); i++) {
            Announcement announcement = new Announcement();
            ServerApi.fill(announcement, announcements.getJSONObject(i));
            detail.announcements.add(announcement);
        }
        return detail;
    }

    @Override
    void deliver(int code, Object result) {
        listener.onResult(code, (AppDetail) result);
    }
}
