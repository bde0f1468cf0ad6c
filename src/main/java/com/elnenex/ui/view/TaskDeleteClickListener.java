/*
 * Right-button handler for TaskItemView's delete dialog. It drops the row's inject listener and
 * its watch on the task's package, asks the model to remove the task, then closes the dialog.
 */
package com.elnenex.ui.view;

import android.view.View;

import com.elnenex.model.X8DataModel;
import com.elnenex.widget.X8Dialog;

final class TaskDeleteClickListener implements View.OnClickListener {
    final TaskItemView owner;
    final X8Dialog dialog;

    TaskDeleteClickListener(TaskItemView owner, X8Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Reads owner.taskData, so the row must still hold a task when confirm is pressed.
        X8DataModel.getInstance(owner.getContext())
                .unregisterInjectListener(owner.taskData.taskId, owner);
        X8DataModel.getInstance(owner.getContext()).cancelAppWatch(owner.taskData.appPkg, owner);
        X8DataModel.getInstance(owner.getContext()).removeTask(owner.taskData);
        dialog.dismiss();
    }
}
