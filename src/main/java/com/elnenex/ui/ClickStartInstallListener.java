/*
 * Click listener that marks the dialog as handled, asks AppUtils to uninstall the package named by
 * the activity's packageName, and then dismisses the dialog. Because the flag is set first, it is
 * already true when dismissal runs.
 */
package com.elnenex.ui;

import android.view.View;

import com.elnenex.util.AppUtils;
import com.elnenex.widget.X8Dialog;

final class ClickStartInstallListener implements View.OnClickListener {
    final InstallOrInjectFlowActivity activity;
    final X8Dialog dialog;

    ClickStartInstallListener(InstallOrInjectFlowActivity activity, X8Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override public final void onClick(View v) {
        activity.dialogHandled = true;
        AppUtils.uninstallApp(activity, activity.packageName);
        dialog.dismiss();
    }
}
