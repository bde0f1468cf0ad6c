/*
 * Dismisses the delete confirmation dialog, leaving the backup file and the list as they were.
 */
package com.elnenex.ui.task;

import android.view.View;

import com.elnenex.widget.X8Dialog;

final class CancelDeleteListener implements View.OnClickListener {
    final BackupItemView itemView;
    final X8Dialog dialog;

    CancelDeleteListener(BackupItemView itemView, X8Dialog dialog) {
        this.itemView = itemView;
        this.dialog = dialog;
    }

    final public void onClick(View v) {
        this.dialog.dismiss();
    }
}
