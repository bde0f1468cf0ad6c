package com.elnenex.model;

import java.util.List;

/**
 * Result of ServerApi.searchApps: id 0 on success or the error code, the page, the number of
 * matches from this page on and the ServerAppInfo items (null on failure).
 */
public interface SearchListener {
	void onResult(int id, int start, int total, List items);
}
