/*
 * Hands a loaded list with its index and count to a TaskListCallback as a success, passing 0 as
 * the code; a null listener means nothing is delivered.
 */
package com.elnenex.model;

import java.util.List;

final class IndexedListDeliveryRunnable implements Runnable {
    final TaskListCallback listener;
    final X8DataModel model;
    final List items;
    final int index;
    final int count;

    IndexedListDeliveryRunnable(final X8DataModel model, final TaskListCallback listener, final int index, final int count, final List items) {
        this.model = model;
        this.listener = listener;
        this.index = index;
        this.count = count;
        this.items = items;
    }

    @Override
    public final void run() {
        if (listener != null) {
            listener.onTasksLoaded(0, index, count, items);
        }
    }
}
