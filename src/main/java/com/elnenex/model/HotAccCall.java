/*
 * Reads the "hotacc" reply's "items" array into AppSummary entries. Unlike the carousel and
 * keyword calls, the listener also gets the error code.
 */
package com.elnenex.model;

import java.util.List;

/**
 * Hot speed-up entries (AppSummary).
 */
final class HotAccCall extends ServerCall {
    final HotAccListener listener;

    HotAccCall(final ServerApi api, final HotAccListener listener) {
        super(api);
        this.listener = listener;
    }

    @Override
    Object load() throws Exception {
        return ServerApi.parseList(api.request("hotacc", null).getJSONArray("items"), AppSummary.class);
    }

    @Override
    void deliver(int code, Object result) {
        listener.onResult(code, (List) result);
    }
}
