/*
 * Reads the "keywords" reply's "items" array into SearchKeywordItem entries, each a keyword with
 * its hintType. deliver drops the code, so failure shows only as a null list.
 */
package com.elnenex.model;

import java.util.List;

/**
 * Hot search keywords (ServerApi.SearchKeywordItem), or null on failure.
 */
final class KeywordsCall extends ServerCall {
    final KeywordListener listener;

    KeywordsCall(final ServerApi api, final KeywordListener listener) {
        super(api);
        this.listener = listener;
    }

    @Override
    Object load() throws Exception {
        return ServerApi.parseList(api.request("keywords", null).getJSONArray("items"),
                ServerApi.SearchKeywordItem.class);
    }

    @Override
    void deliver(int code, Object result) {
        listener.onResult((List) result);
    }
}
