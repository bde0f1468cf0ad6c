package com.elnenex.ui.view;

import android.view.View;

import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.widget.X8Dialog;

/**
 * Keeps owner.appData from when the dialog opened, so a row rebound while the dialog is open still
 * sends the app the user saw.
 */
final class ConfirmClickListener implements View.OnClickListener {
    final AppItemView owner;
    final X8Dialog dialog;
    final AppDataModel app;

    ConfirmClickListener(AppItemView owner, X8Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
        this.app = owner.appData;
    }

    @Override
    public final void onClick(View v) {
        X8DataModel.getInstance(owner.getContext()).requestBlacklistEntry(
                app.packageName,
                app.name);
        dialog.dismiss();
    }
}
