/*
 * Fetches one open-test page and groups its apps by day. Each TimestampedList holds that day's
 * timestamp and its ServerAppInfo items. load packs the days, the next page index and the total
 * into one array, because the call carries a single result object.
 */
package com.elnenex.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Page pageIndex (from 0) of the open-test days: TimestampedList items of ServerAppInfo, with the
 * next page index (0 after the last page) and the total number of open-test apps.
 */
final class LatestReleaseCall extends ServerCall {
    final int pageIndex;
    final LatestReleaseListener listener;

    LatestReleaseCall(final ServerApi api, final int pageIndex, final LatestReleaseListener listener) {
        super(api);
        this.pageIndex = pageIndex;
        this.listener = listener;
    }

    @Override
    Object load() throws Exception {
        JSONObject reply = api.request("opentest?page=" + pageIndex, null);
        JSONArray arr = reply.getJSONArray("days");
        List days = new ArrayList();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            TimestampedList day = new TimestampedList();
            day.timestamp = obj.getLong("timestamp");
            day.items = ServerApi.parseApps(obj.getJSONArray("items"));
            days.add(day);
        }
        return new Object[] { days, reply.getInt("next"), reply.getInt("total") };
    }

    @Override
    void deliver(int code, Object result) {
        // On failure the result is null, so deliver puts in the requested page index and a total
        // of 0. For example, a failed page 2 reports start 2, count 0 and null items.
        Object[] page = result == null ? new Object[] { null, pageIndex, 0 } : (Object[]) result;
        listener.onResult(code, (Integer) page[1], (Integer) page[2], (List) page[0]);
    }
}
