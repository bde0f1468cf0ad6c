/*
 * Carries out a confirmed delete: removes the APK file, drops the row's item from the fragment's
 * list, refreshes the adapter, updates the empty view, then closes the dialog.
 */
package com.elnenex.ui.task;

import android.view.View;

import com.elnenex.R;
import com.elnenex.widget.X8Dialog;

import java.io.File;

final class ConfirmDeleteListener implements View.OnClickListener {
    final BackupItemView itemView;
    final X8Dialog dialog;

    ConfirmDeleteListener(BackupItemView itemView, X8Dialog dialog) {
        this.itemView = itemView;
        this.dialog = dialog;
    }

    final public void onClick(View v) {
        File file = new File(this.itemView.item.apkPath);
        file.delete();
        this.itemView.fragment.backups.remove(this.itemView.item);
        this.itemView.fragment.adapter.notifyDataSetChanged();
        // Once the last backup is gone the empty view switches to the no-backups message.
        if (this.itemView.fragment.backups.size() > 0) {
            this.itemView.fragment.emptyView.setVisibility(View.INVISIBLE);
        } else {
            this.itemView.fragment.emptyView.setVisibility(View.VISIBLE);
            this.itemView.fragment.emptyView.showMessage(R.string.empty_msg_backup, false, 0, null);
        }

        this.dialog.dismiss();
    }
}
