/*
 * Runs on the main thread with a finished scan: clears the loading flag so the next onStart may
 * scan again, replaces the fragment's backups with the new list, refreshes the adapter, and shows
 * either the rows or the empty message.
 */
package com.elnenex.ui.task;

import android.view.View;

import com.elnenex.R;

import java.util.List;

final class UpdateBackupListTask implements Runnable {
    final LoadBackupsTask task;
    final List backups;

    UpdateBackupListTask(LoadBackupsTask task, List backups) {
        this.task = task;
        this.backups = backups;
    }

    final public void run() {
        this.task.fragment.loading = false;
        this.task.fragment.backups.clear();
        this.task.fragment.backups.addAll(this.backups);
        this.task.fragment.adapter.notifyDataSetChanged();
        if (this.task.fragment.backups.size() > 0) {
            this.task.fragment.emptyView.setVisibility(View.INVISIBLE);
        } else {
            this.task.fragment.emptyView.setVisibility(View.VISIBLE);
            this.task.fragment.emptyView.showMessage(R.string.empty_msg_backup, false, 0, null);
        }

    }
}
