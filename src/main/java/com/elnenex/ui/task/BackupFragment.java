/*
 * Shows APK backups in a list and scans for them off the main thread each time the fragment
 * starts, unless a scan is already running. The backups list, adapter and empty view are
 * package-visible so the scan's result poster and the delete listener can update them directly.
 */
package com.elnenex.ui.task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elnenex.R;
import com.elnenex.widget.SimpleEmptyView;

import java.util.ArrayList;
import java.util.List;

public class BackupFragment extends Fragment {

    SimpleEmptyView emptyView;
    List backups = new ArrayList();
    private ListView listView;
    BackupAdapter adapter;
    /**
     * Set here and cleared by UpdateBackupListTask when results arrive, so starting again during a
     * running scan does not launch a second one.
     */
    volatile boolean loading;

    public BackupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup, container, false);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        adapter = new BackupAdapter(this);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!loading) {
            loading = true;
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoading();
            new Thread(new LoadBackupsTask(this)).start();
        }
    }

}
