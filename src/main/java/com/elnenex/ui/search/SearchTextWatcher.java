/*
 * Keeps the search box's clear button in step with its text: shown while any text is present and
 * hidden once the text is empty. Only afterTextChanged acts; the other two callbacks do nothing.
 */
package com.elnenex.ui.search;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class SearchTextWatcher implements TextWatcher {
    final SimpleSearchBox searchBox;

    SearchTextWatcher(SimpleSearchBox searchBox) {
        this.searchBox = searchBox;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            searchBox.clearButton.setVisibility(View.VISIBLE);
        } else {
            searchBox.clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
