/*
 * Passes a dialog's dismissal to the flow activity's static handleDismiss, behaving exactly like
 * the inject and install dismiss listeners.
 */
package com.elnenex.ui;

import android.content.DialogInterface;

final class UnknownSourcesDismissListener implements DialogInterface.OnDismissListener {
    final InstallOrInjectFlowActivity activity;

    UnknownSourcesDismissListener(InstallOrInjectFlowActivity activity) {
        this.activity = activity;
    }

    /**
     * The dialog argument is ignored, so every dismissal is handled the same.
     */
    @Override public final void onDismiss(DialogInterface dialog) {
        InstallOrInjectFlowActivity.handleDismiss(activity);
    }
}
