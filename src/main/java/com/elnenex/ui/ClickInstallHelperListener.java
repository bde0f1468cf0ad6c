/*
 * Click listener that calls AppUtils.openFacebookPage with the activity and then dismisses the
 * dialog. Unlike the install listeners, it never touches dialogHandled, so that flag keeps
 * whatever value it already had.
 */
package com.elnenex.ui;

import android.view.View;

import com.elnenex.util.AppUtils;
import com.elnenex.widget.X8Dialog;

final class ClickInstallHelperListener implements View.OnClickListener {
    final InstallOrInjectFlowActivity activity;
    final X8Dialog dialog;

    ClickInstallHelperListener(InstallOrInjectFlowActivity activity, X8Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override public final void onClick(View v) {
        AppUtils.openFacebookPage(activity);
        dialog.dismiss();
    }
}
