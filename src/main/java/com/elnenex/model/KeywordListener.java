package com.elnenex.model;

import java.util.List;

/**
 * Result of ServerApi.fetchSearchKeywords: a list of ServerApi.SearchKeywordItem, or null on
 * failure.
 */
public interface KeywordListener {
	void onResult(List keywords);
}
