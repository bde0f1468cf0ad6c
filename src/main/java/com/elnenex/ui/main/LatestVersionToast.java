/*
 * Update-check task that shows a short toast in the menu fragment's context when the installed
 * version is already the newest.
 */
package com.elnenex.ui.main;

import android.widget.Toast;

import com.elnenex.updater.LatestVersionTask;

final class LatestVersionToast extends LatestVersionTask {
    LatestVersionToast(MenuFragment fragment) {
        this.fragment = fragment;
    }

    final MenuFragment fragment;

    @Override
    protected void onLatest() {
        Toast.makeText(fragment.getContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
    }
}
