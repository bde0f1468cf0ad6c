/*
 * Delivers onAppAdded for one app to a single listener rather than a list; the listener must be
 * non-null, or run throws NullPointerException.
 */
package com.elnenex.model;

import com.elnenex.model.X8DataModel.AppDataModel;

final class AppSingleNotifyRunnable implements Runnable {
    final AppDataListener listener;
    final X8DataModel model;
    final AppDataModel app;

    AppSingleNotifyRunnable(final X8DataModel model, final AppDataListener listener, final AppDataModel app) {
        this.model = model;
        this.listener = listener;
        this.app = app;
    }

    @Override
    public final void run() {
        listener.onAppAdded(app);
    }
}
