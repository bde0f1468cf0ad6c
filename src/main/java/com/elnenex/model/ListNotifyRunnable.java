/*
 * Passes a list to a single ListCallback through onListLoaded; the listener must be non-null,
 * since nothing checks it before the call.
 */
package com.elnenex.model;

import java.util.List;

final class ListNotifyRunnable implements Runnable {
    final ListCallback listener;
    final X8DataModel model;
    final List items;

    ListNotifyRunnable(final X8DataModel model, final ListCallback listener, final List items) {
        this.model = model;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public final void run() {
        listener.onListLoaded(items);
    }
}
