/*
 * Handles a click by opening storage settings from the given activity and then dismissing the
 * given dialog.
 */
package com.elnenex.ui.main;

import android.view.View;

import com.elnenex.util.AppUtils;
import com.elnenex.widget.X8Dialog;

final class DialogConfirmListener implements View.OnClickListener {
    final MainActivity activity;
    final X8Dialog dialog;
    /**
     * Both references are stored for onClick to use, and neither is checked for null here.
     */
    DialogConfirmListener(MainActivity activity, X8Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        // Runs the confirm action before the dialog is dismissed.
        AppUtils.openStorageSettings(activity);
        dialog.dismiss();
    }
}
