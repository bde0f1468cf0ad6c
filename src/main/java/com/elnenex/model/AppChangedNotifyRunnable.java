/*
 * Calls onAppRemoved with one app on each AppDataListener in the list, in iteration order;
 * onAppChanged is delivered by AppUpdateNotifyRunnable instead.
 */
package com.elnenex.model;

import com.elnenex.model.X8DataModel.AppDataModel;

import java.util.Iterator;
import java.util.List;

final class AppChangedNotifyRunnable implements Runnable {
    final List listeners;
    final X8DataModel model;
    final AppDataModel app;

    AppChangedNotifyRunnable(final X8DataModel model, final List listeners, final AppDataModel app) {
        this.model = model;
        this.listeners = listeners;
        this.app = app;
    }

    @Override
    public final void run() {
        final Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            // Elements must be AppDataListener, otherwise the cast throws ClassCastException and
            // ends the loop.
            final AppDataListener listener = (AppDataListener) iterator.next();
            listener.onAppRemoved(app);
        }
    }
}
