/*
 * Calls onTaskRemoved with one task on each AppTaskListener in the list, in iteration order, on
 * the thread that runs it.
 */
package com.elnenex.model;

import com.elnenex.model.X8DataModel.AppTaskModel;

import java.util.Iterator;
import java.util.List;

final class TaskRemovedNotifyRunnable implements Runnable {
    final List listeners;
    final X8DataModel model;
    final AppTaskModel task;

    TaskRemovedNotifyRunnable(final X8DataModel model, final List listeners, final AppTaskModel task) {
        this.model = model;
        this.listeners = listeners;
        this.task = task;
    }

    @Override
    public final void run() {
        final Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            // A non-AppTaskListener element throws ClassCastException, and the remaining listeners
            // are not called.
            final AppTaskListener listener = (AppTaskListener) iterator.next();
            listener.onTaskRemoved(task);
        }
    }
}
