package com.elnenex.model;

import java.util.List;

/**
 * Result of ServerApi.fetchLatestRelease: id 0 on success or the error code, the next page index
 * (0 at the end), the total and the TimestampedList days of ServerAppInfo items (null on failure).
 */
public interface LatestReleaseListener {
	void onResult(int id, int start, int count, List items);
}
