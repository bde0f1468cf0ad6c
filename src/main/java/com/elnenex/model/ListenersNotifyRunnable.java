/*
 * Delivers one shared list object to every ListCallback in a list of listeners, in iteration
 * order, on the thread that runs it.
 */
package com.elnenex.model;

import java.util.Iterator;
import java.util.List;

final class ListenersNotifyRunnable implements Runnable {
    final List listeners;
    final X8DataModel model;
    final List items;

    ListenersNotifyRunnable(final X8DataModel model, final List listeners, final List items) {
        this.model = model;
        this.listeners = listeners;
        this.items = items;
    }

    @Override
    public final void run() {
        final Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            // A non-ListCallback element throws ClassCastException, and the rest go uncalled.
            final ListCallback listener = (ListCallback) iterator.next();
            listener.onListLoaded(items);
        }
    }
}
