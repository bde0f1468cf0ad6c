/*
 * Click listener that only dismisses the dialog. It leaves the activity's dialogHandled flag as it
 * was, so dismissal sees whatever earlier steps set.
 */
package com.elnenex.ui;

import android.view.View;

import com.elnenex.widget.X8Dialog;

final class DismissOnlyClickListener implements View.OnClickListener {
    final InstallOrInjectFlowActivity activity;
    final X8Dialog dialog;

    DismissOnlyClickListener(InstallOrInjectFlowActivity activity, X8Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override public final void onClick(View v) {
        dialog.dismiss();
    }
}
