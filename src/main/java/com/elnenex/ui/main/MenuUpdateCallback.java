/*
 * Update manager callback bound to the menu fragment; it keeps only the fragment reference and
 * declares no methods of its own.
 */
package com.elnenex.ui.main;

import com.elnenex.updater.UpdateManager;

final class MenuUpdateCallback implements UpdateManager.UpdateCallback {
    MenuUpdateCallback(MenuFragment fragment) {
        this.fragment = fragment;
    }

    final MenuFragment fragment;
}
