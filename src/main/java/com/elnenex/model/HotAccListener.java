package com.elnenex.model;

import java.util.List;

/**
 * Result of ServerApi.fetchHotAcc: code 0 with a list of AppSummary, or an error code and null.
 */
public interface HotAccListener {
	void onResult(int errorCode, List items);
}
