/*
 * Error callback for update work started from the menu fragment; it prints each exception's stack
 * trace and takes no other action.
 */
package com.elnenex.ui.main;

import com.elnenex.updater.UpdateManager;

final class MenuUpdateErrorHandler implements UpdateManager.UpdateErrorCallback {
    MenuUpdateErrorHandler(MenuFragment fragment) {
        this.fragment = fragment;
    }

    final MenuFragment fragment;
    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }
}
