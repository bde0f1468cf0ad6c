package com.elnenex.model;

import java.util.List;

/**
 * Delivers a loaded page with 0 as the first argument, where ListFailureRunnable passes the
 * request id instead, and whether it is the last page. A null listener is skipped.
 */
final class ListDeliveryRunnable implements Runnable {
    final ListLoadListener listener;
    final X8DataModel model;
    final List items;
    final int start;
    final boolean hasMore;

    ListDeliveryRunnable(final X8DataModel model, final ListLoadListener listener, final int start, final boolean hasMore, final List items) {
        this.model = model;
        this.listener = listener;
        this.start = start;
        this.hasMore = hasMore;
        this.items = items;
    }

    @Override
    public final void run() {
        if (listener != null) {
            listener.onLoaded(0, start, !hasMore, items);
        }
    }
}
