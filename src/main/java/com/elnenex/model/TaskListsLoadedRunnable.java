/*
 * Delivers one result to a group of listeners: run walks the stored listener list and passes each
 * the same code and items.
 */
package com.elnenex.model;

import java.util.Iterator;
import java.util.List;

/**
 * Same delivery as TaskListLoadedRunnable, but to every listener in list order, each cast to
 * TaskListListener.
 */
final class TaskListsLoadedRunnable implements Runnable {
    /**
     * This list is stored by reference, so changes the caller makes before run executes are seen
     * here.
     */
    final List listeners;
    final X8DataModel model;
    final List items;
    final int code;

    TaskListsLoadedRunnable(final X8DataModel model, final List listeners, final int code, final List items) {
        this.model = model;
        this.listeners = listeners;
        this.code = code;
        this.items = items;
    }

    @Override
    public final void run() {
        final Iterator iterator = listeners.iterator();
        while(iterator.hasNext()) {
            // An entry that is not a TaskListListener throws ClassCastException, and the listeners
            // after it are not called.
            final TaskListListener listener = (TaskListListener) iterator.next();
            listener.onListLoaded(code, items);
        }
    }
}
