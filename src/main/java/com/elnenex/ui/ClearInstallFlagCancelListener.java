/*
 * Cancel listener for a dialog in the install-or-inject flow: when the user cancels the dialog, it
 * sets the activity's dialogHandled flag back to false.
 */
package com.elnenex.ui;

import android.content.DialogInterface;

final class ClearInstallFlagCancelListener implements DialogInterface.OnCancelListener {
    final InstallOrInjectFlowActivity activity;

    ClearInstallFlagCancelListener(InstallOrInjectFlowActivity activity) {
        this.activity = activity;
    }

    @Override public final void onCancel(DialogInterface dialog) {
        activity.dialogHandled = false;
    }
}
