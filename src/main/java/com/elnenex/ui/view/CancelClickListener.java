/*
 * Left-button handler for AppItemView's not-a-game dialog. A click only dismisses the dialog it
 * was built with.
 */
package com.elnenex.ui.view;

import android.view.View;

import com.elnenex.widget.X8Dialog;

final class CancelClickListener implements View.OnClickListener {
    final AppItemView owner;
    final X8Dialog dialog;

    CancelClickListener(AppItemView owner, X8Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
