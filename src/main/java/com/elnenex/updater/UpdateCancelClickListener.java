/*
 * Click handler for the update offer's cancel button: it only dismisses the dialog it was built
 * with, so nothing is opened or downloaded.
 */
package com.elnenex.updater;

import android.view.View;

import com.elnenex.widget.X8Dialog;

/**
 * Closes the update offer without downloading.
 */
final class UpdateCancelClickListener implements View.OnClickListener {
    final X8Dialog dialog;

    UpdateCancelClickListener(X8Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
