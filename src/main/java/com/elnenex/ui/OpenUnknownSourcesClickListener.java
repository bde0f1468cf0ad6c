/*
 * Click listener that opens the system settings screen for allowing this package to install
 * unknown apps, and records whether that screen could be launched.
 */
package com.elnenex.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.elnenex.widget.X8Dialog;

final class OpenUnknownSourcesClickListener implements View.OnClickListener {
    final InstallOrInjectFlowActivity activity;
    final X8Dialog dialog;

    OpenUnknownSourcesClickListener(InstallOrInjectFlowActivity activity, X8Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override public final void onClick(View v) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            // Request code 102 identifies this result when it comes back to the activity, and
            // dialogHandled becomes true only after the launch call returned.
            activity.startActivityForResult(intent, 102);
            activity.dialogHandled = true;
        } catch (Throwable t) {
            t.printStackTrace();
            // Any throwable from building or launching the intent clears the flag, and the dialog
            // is dismissed in either case.
            activity.dialogHandled = false;
        }
        dialog.dismiss();
    }
}
