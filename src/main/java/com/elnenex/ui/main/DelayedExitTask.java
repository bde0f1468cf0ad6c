package com.elnenex.ui.main;

import android.os.Process;

/**
 * Ends the app's process once the exit dialog's activity has had time to finish.
 */
final class DelayedExitTask implements Runnable {
    DelayedExitTask(ExitClickListener listener) {
    }

    @Override
    public void run() {
        Process.killProcess(Process.myPid());
    }
}
