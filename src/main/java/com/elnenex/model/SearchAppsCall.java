package com.elnenex.model;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;

/**
 * Page pageIndex (from 1) of the catalogue, of the apps matching keyword when it is not empty. The
 * third number handed on counts the matches from this page on, so a page that holds all of them
 * is the last one.
 */
final class SearchAppsCall extends ServerCall {
    final int pageIndex;
    final String keyword;
    final SearchListener listener;
    int remaining;

    SearchAppsCall(final ServerApi api, final int pageIndex, final String keyword, final SearchListener listener) {
        super(api);
        this.pageIndex = pageIndex;
        this.keyword = keyword;
        this.listener = listener;
    }

    @Override
    Object load() throws Exception {
        JSONObject reply = api.request("apps?page=" + pageIndex + "&size=" + ServerApi.PAGE_SIZE + "&keyword="
                + URLEncoder.encode(keyword == null ? "" : keyword, "UTF-8"), null);
        remaining = reply.getInt("total") - (pageIndex - 1) * ServerApi.PAGE_SIZE;
        return ServerApi.parseApps(reply.getJSONArray("items"));
    }

    @Override
    void deliver(int code, Object result) {
        listener.onResult(code, pageIndex, code == 0 ? remaining : 0, (List) result);
    }
}
