package com.elnenex.model;

/**
 * Result of ServerApi.fetchAppDetail. On success id is 0 and item is set; on failure id is the
 * error code and item is null.
 */
public interface AppDetailListener {
	void onResult(int id, AppDetail item);
}
