/*
 * Turns a tap on a hot-word chip into a search. The chip's index picks the keyword item from the
 * list the chips were built from, and the search box is filled and submitted.
 */
package com.elnenex.ui.search;

import com.elnenex.model.ServerApi.SearchKeywordItem;
import com.elnenex.widget.OnIndexSelectedListener;

import java.util.List;

final class KeywordClickListener implements OnIndexSelectedListener {
    final SearchActivity activity;
    final List keywords;

    KeywordClickListener(SearchActivity activity, List keywords) {
        this.activity = activity;
        this.keywords = keywords;
    }

    @Override
    public final void onIndexSelected(int index) {
        activity.searchBox.setQuery(((SearchKeywordItem) keywords.get(index)).keyword, true);
    }
}
