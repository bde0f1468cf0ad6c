/*
 * Opens the soft keyboard on the activity's search input; onCreate posts it with a delay when no
 * keyword arrives.
 */
package com.elnenex.ui.search;

import com.elnenex.util.AppUtils;

final class ShowKeyboardTask implements Runnable {
    final SearchActivity activity;

    ShowKeyboardTask(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppUtils.showKeyboard(activity, activity.searchBox.getInputView());
    }
}
