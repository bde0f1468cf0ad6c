/*
 * Delivers one loaded AppDetail to an AppDetailListener with code 0 for success; nothing happens
 * when the listener is null.
 */
package com.elnenex.model;

final class ItemDeliveryRunnable implements Runnable {
    final AppDetailListener listener;
    final X8DataModel model;
    final AppDetail item;

    ItemDeliveryRunnable(final X8DataModel model, final AppDetailListener listener, final AppDetail item) {
        this.model = model;
        this.listener = listener;
        this.item = item;
    }

    @Override
    public final void run() {
        if (listener != null) {
            listener.onResult(0, item);
        }
    }
}
