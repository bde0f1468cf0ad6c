/*
 * Update manager callback bound to the main activity; it keeps only the activity reference and
 * declares no methods of its own.
 */
package com.elnenex.ui.main;

import com.elnenex.updater.UpdateManager;

final class MainUpdateCallback implements UpdateManager.UpdateCallback {
    MainUpdateCallback(MainActivity activity) {
        this.activity = activity;
    }

    final MainActivity activity;
}
