/*
 * Feeds the backup fragment's list to a ListView, reading the fragment's backups list on each call
 * instead of holding a copy, so changes made there show after notifyDataSetChanged. Rows are
 * BackupItemView instances, reused when the list passes one back as convertView.
 */
package com.elnenex.ui.task;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

final class BackupAdapter extends BaseAdapter {
    final BackupFragment fragment;

    BackupAdapter(BackupFragment fragment) {
        this.fragment = fragment;
    }

    public final Object getItem(int position) {
        return this.getBackupItem(position);
    }

    public final int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return this.fragment.backups != null?this.fragment.backups.size():0;
    }

    private BackupItem getBackupItem(int position) {
        return this.fragment.backups != null?(BackupItem)this.fragment.backups.get(position):null;
    }

    /**
     * Row position serves as the id, so ids shift when an earlier row is removed.
     */
    public final long getItemId(int position) {
        return (long)position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        BackupItemView itemView;
        if (convertView == null) {
            itemView = new BackupItemView(this.fragment, this.fragment.getActivity());
        } else {
            itemView = (BackupItemView)convertView;
        }

        itemView.bind(this.getBackupItem(position));
        return itemView;
    }

}
