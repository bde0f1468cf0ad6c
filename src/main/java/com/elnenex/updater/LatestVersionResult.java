package com.elnenex.updater;

import com.elnenex.model.AppInfo;

/**
 * Hands the fetched version (null when it could not be fetched) to its task on the UI thread.
 */
final class LatestVersionResult implements Runnable {
    final LatestVersionTask task;
    final AppInfo info;

    LatestVersionResult(LatestVersionTask task, AppInfo info) {
        this.task = task;
        this.info = info;
    }

    @Override
    public final void run() {
        task.onResult(info);
    }
}
