/*
 * Click listener for the negative button. It explicitly sets dialogHandled to false before
 * dismissing, so declining is recorded the same way as cancelling the dialog.
 */
package com.elnenex.ui;

import android.view.View;

import com.elnenex.widget.X8Dialog;

final class DismissNegativeClickListener implements View.OnClickListener {
    final InstallOrInjectFlowActivity activity;
    final X8Dialog dialog;

    DismissNegativeClickListener(InstallOrInjectFlowActivity activity, X8Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override public final void onClick(View v) {
        activity.dialogHandled = false;
        dialog.dismiss();
    }
}
