/*
 * Forwards a dialog's dismissal to the flow activity's static handleDismiss, passing the activity
 * stored at construction.
 */
package com.elnenex.ui;

import android.content.DialogInterface;

final class InjectDismissListener implements DialogInterface.OnDismissListener {
    final InstallOrInjectFlowActivity activity;

    InjectDismissListener(InstallOrInjectFlowActivity activity) {
        this.activity = activity;
    }

    /**
     * The dismissed dialog argument is not used.
     */
    @Override public final void onDismiss(DialogInterface dialog) {
        InstallOrInjectFlowActivity.handleDismiss(activity);
    }
}
