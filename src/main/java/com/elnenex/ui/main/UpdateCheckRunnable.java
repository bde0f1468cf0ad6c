/*
 * Runs an update check for the main activity only when its checker exists and reports that a check
 * is due.
 */
package com.elnenex.ui.main;

final class UpdateCheckRunnable implements Runnable {
    UpdateCheckRunnable(MainActivity activity) {
        this.activity = activity;
    }

    final MainActivity activity;
    @Override
    public void run() {
        if(activity.updateChecker != null && activity.updateChecker.shouldCheck()) {
            activity.updateChecker.check();
        }
    }
}
