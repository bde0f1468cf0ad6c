/*
 * Supplies the task fragment's task list to a ListView, binding each AppTaskModel to a
 * TaskItemView that is reused when the list passes one back.
 */
package com.elnenex.ui.task;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elnenex.model.X8DataModel.AppTaskModel;
import com.elnenex.ui.view.TaskItemView;

final class TaskAdapter extends BaseAdapter {
    final TaskFragment fragment;

    TaskAdapter(TaskFragment fragment) {
        this.fragment = fragment;
    }

    public final Object getItem(int position) {
        return this.getTask(position);
    }

    public final int getCount() {
        // A null list counts as empty.
        return fragment.tasks != null?fragment.tasks.size():0;
    }

    /**
     * Relies on the list being non-null, which holds since the fragment creates it when
     * constructed and only clears and refills it.
     */
    private AppTaskModel getTask(int position) {
        return (AppTaskModel)fragment.tasks.get(position);
    }

    public final long getItemId(int position) {
        return (long)position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        TaskItemView itemView;
        if (convertView == null) {
            itemView = new TaskItemView(fragment.getActivity());
        } else {
            itemView = (TaskItemView)convertView;
        }

        itemView.bindTask(this.getTask(position));
        return itemView;
    }

}
