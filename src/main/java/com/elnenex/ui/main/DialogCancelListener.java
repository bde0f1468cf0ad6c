/*
 * Click handler that closes the given dialog when its view is tapped and leaves the activity open.
 */
package com.elnenex.ui.main;

import android.view.View;

import com.elnenex.widget.X8Dialog;

final class DialogCancelListener implements View.OnClickListener {
    final MainActivity activity;
    final X8Dialog dialog;
    DialogCancelListener(MainActivity activity, X8Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        dialog.dismiss();
    }
}
