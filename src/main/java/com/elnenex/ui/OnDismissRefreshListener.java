/*
 * Dismiss listener that forwards each dismissal it receives to the activity's static
 * handleDismiss, so buttons, cancel and programmatic dismissal all end in one place.
 */
package com.elnenex.ui;

import android.content.DialogInterface;

final class OnDismissRefreshListener implements DialogInterface.OnDismissListener {
    final InstallOrInjectFlowActivity activity;

    OnDismissRefreshListener(InstallOrInjectFlowActivity activity) {
        this.activity = activity;
    }

    @Override public final void onDismiss(DialogInterface dialog) {
        InstallOrInjectFlowActivity.handleDismiss(activity);
    }
}
