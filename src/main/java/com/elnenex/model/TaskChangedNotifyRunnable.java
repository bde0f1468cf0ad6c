/*
 * Calls onTaskAdded with one task on each AppTaskListener in the list, in iteration order;
 * TaskNotifyRunnable makes the same call on a single listener.
 */
package com.elnenex.model;

import com.elnenex.model.X8DataModel.AppTaskModel;

import java.util.Iterator;
import java.util.List;

final class TaskChangedNotifyRunnable implements Runnable {
    final List listeners;
    final X8DataModel model;
    final AppTaskModel task;

    TaskChangedNotifyRunnable(final X8DataModel model, final List listeners, final AppTaskModel task) {
        this.model = model;
        this.listeners = listeners;
        this.task = task;
    }

    @Override
    public final void run() {
        final Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            // A non-AppTaskListener element throws ClassCastException and ends the loop.
            final AppTaskListener listener = (AppTaskListener) iterator.next();
            listener.onTaskAdded(task);
        }
    }
}
