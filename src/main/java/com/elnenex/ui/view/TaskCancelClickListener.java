/*
 * Left-button handler for TaskItemView's delete dialog. A click only dismisses the dialog, leaving
 * the task and its registrations untouched.
 */
package com.elnenex.ui.view;

import android.view.View;

import com.elnenex.widget.X8Dialog;

final class TaskCancelClickListener implements View.OnClickListener {
    final TaskItemView owner;
    final X8Dialog dialog;

    TaskCancelClickListener(TaskItemView owner, X8Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
