package com.elnenex.model;

import java.util.List;

/**
 * Delivers code and list to a single listener. There is no null check, so the listener must be
 * set.
 */
final class TaskListLoadedRunnable implements Runnable {
    final TaskListListener listener;
    final X8DataModel model;
    final List items;
    final int code;

    TaskListLoadedRunnable(final X8DataModel model, final TaskListListener listener, final int code, final List items) {
        this.model = model;
        this.listener = listener;
        this.code = code;
        this.items = items;
    }

    @Override
    public final void run() {
        listener.onListLoaded(code, items);
    }
}
