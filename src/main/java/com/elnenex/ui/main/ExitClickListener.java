/*
 * Exit button handler that runs the app-wide exit hook and finishes the main activity. It then
 * schedules a delayed exit task on the activity's handler and closes the dialog.
 */
package com.elnenex.ui.main;

import android.view.View;

import com.elnenex.app.AppConfig;
import com.elnenex.widget.X8Dialog;

final class ExitClickListener implements View.OnClickListener {
    final MainActivity activity;
    final X8Dialog dialog;
    ExitClickListener(MainActivity activity, X8Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        AppConfig.onAppExit();
        activity.finish();
        // The 1000 ms delay lets finish() take effect before the task runs.
        activity.handler.postDelayed(new DelayedExitTask(this), 1000L);
        dialog.dismiss();
    }
}
