package com.elnenex.model;

import java.util.List;

/**
 * Delivers index and list to a single listener. There is no null check, so the listener must be
 * set.
 */
final class TaskListLoadedRunnable implements Runnable {
    final TaskListListener listener;
    final X8DataModel model;
    final List items;
    final int index;

    TaskListLoadedRunnable(final X8DataModel model, final TaskListListener listener, final int index, final List items) {
        this.model = model;
        this.listener = listener;
        this.index = index;
        this.items = items;
    }

    @Override
    public final void run() {
        listener.onListLoaded(index, items);
    }
}
