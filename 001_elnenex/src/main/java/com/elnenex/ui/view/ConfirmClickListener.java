package com.elnenex.ui.view;

import android.view.View;

import com.elnenex.model.X8DataModel;
import com.elnenex.widget.X8Dialog;

/**
 * Reads owner.appData at click time, so a row rebound while the dialog is open sends the app now
 * bound.
 */
final class ConfirmClickListener implements View.OnClickListener {
    final AppItemView owner;
    final X8Dialog dialog;

    ConfirmClickListener(AppItemView owner, X8Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        X8DataModel.getInstance(owner.getContext()).requestBlacklistEntry(
                owner.appData.packageName,
                owner.appData.name);
        dialog.dismiss();
    }
}
