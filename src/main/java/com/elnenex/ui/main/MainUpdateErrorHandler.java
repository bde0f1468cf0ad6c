/*
 * Error callback for update work started from the main activity; it prints each exception's stack
 * trace and takes no other action.
 */
package com.elnenex.ui.main;

import com.elnenex.updater.UpdateManager;

final class MainUpdateErrorHandler implements UpdateManager.UpdateErrorCallback {
    final MainActivity activity;

    MainUpdateErrorHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }
}
