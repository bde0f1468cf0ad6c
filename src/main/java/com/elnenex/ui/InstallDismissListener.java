/*
 * Forwards a dialog's dismissal to InstallOrInjectFlowActivity.handleDismiss, the same static
 * handler InjectDismissListener calls.
 */
package com.elnenex.ui;

import android.content.DialogInterface;

final class InstallDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Held so the static handler knows which activity instance to act on.
     */
    final InstallOrInjectFlowActivity activity;

    InstallDismissListener(InstallOrInjectFlowActivity activity) {
        this.activity = activity;
    }

    @Override public final void onDismiss(DialogInterface dialog) {
        InstallOrInjectFlowActivity.handleDismiss(activity);
    }
}
