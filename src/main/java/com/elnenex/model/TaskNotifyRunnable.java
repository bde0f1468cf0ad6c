/*
 * Calls onTaskAdded with one task on a single AppTaskListener; nothing checks the listener, so a
 * null one throws NullPointerException when run.
 */
package com.elnenex.model;

import com.elnenex.model.X8DataModel.AppTaskModel;

final class TaskNotifyRunnable implements Runnable {
    final AppTaskListener listener;
    final X8DataModel model;
    final AppTaskModel task;

    TaskNotifyRunnable(final X8DataModel model, final AppTaskListener listener, final AppTaskModel task) {
        this.model = model;
        this.listener = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        listener.onTaskAdded(task);
    }
}
