/*
 * Click listener that starts injection through the X8DataModel singleton for the activity's
 * current target, then dismisses the dialog.
 */
package com.elnenex.ui;

import android.view.View;

import com.elnenex.model.X8DataModel;
import com.elnenex.widget.X8Dialog;

final class InstallOrInjectClickListener implements View.OnClickListener {
    final InstallOrInjectFlowActivity activity;
    final X8Dialog dialog;

    InstallOrInjectClickListener(InstallOrInjectFlowActivity activity, X8Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override public final void onClick(View v) {
        // An app object takes precedence, and the task is used only when app is null. Both calls
        // pass false as the second argument.
        if (activity.app != null) {
            X8DataModel.getInstance(activity).startInject(activity.app, false);
        } else {
            X8DataModel.getInstance(activity).startInject(activity.task, false);
        }
        dialog.dismiss();
    }
}
