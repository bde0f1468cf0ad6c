/*
 * Lists app tasks from the shared X8DataModel. It listens only while started: onStart shows the
 * loading state and registers as task listener, onStop unregisters. Each onListLoaded copies the
 * delivered list into tasks and refreshes the adapter, then toggles the empty view by size.
 */
package com.elnenex.ui.task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elnenex.R;
import com.elnenex.model.ListCallback;
import com.elnenex.model.X8DataModel;
import com.elnenex.ui.view.TaskItemView;
import com.elnenex.widget.SimpleEmptyView;

import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends Fragment implements ListCallback {
    
    private ListView listView;
    private SimpleEmptyView emptyView;
    List tasks = new ArrayList();
    private TaskAdapter adapter;

    public TaskFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task, container, false);
        this.emptyView = view.findViewById(R.id.empty);
        this.listView =  view.findViewById(R.id.list);
        this.adapter = new TaskAdapter(this);
        this.listView.setAdapter(this.adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.emptyView.setVisibility(View.VISIBLE);
        this.emptyView.showLoading();
        // The loading state stays up until the model calls onListLoaded.
        X8DataModel.getInstance(this.getActivity()).registerTaskListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        X8DataModel.getInstance(this.getActivity()).unregisterTaskListener(this);
    }

    @Override
    public final void onListLoaded(List list) {
        // A null list keeps the current tasks but still updates the empty view, so the loading
        // state gives way to the empty message when nothing was loaded.
        if (list != null) {
            this.tasks.clear();
            this.tasks.addAll(list);
            this.adapter.notifyDataSetChanged();
        }
        if (this.tasks.size() > 0) {
            this.emptyView.setVisibility(View.INVISIBLE);
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
            this.emptyView.showMessage(R.string.empty_msg_task, false, 0, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only rows still attached to the list view are reached here, and each TaskItemView among
        // them is released.
        for (int i=0; i<this.listView.getChildCount(); i++) {
            View view = this.listView.getChildAt(i);
            if (view instanceof TaskItemView) {
                ((TaskItemView) view).release();
            }
        }
    }

}
