package com.elnenex.model;

import android.os.Message;

import java.util.List;

/**
 * Relays a search result. A non-null list goes to the worker handler as code 118, and a null list
 * becomes a failure posted to the main handler.
 */
final class ListResultForwarder implements SearchListener {
    final ListLoadListener listener;
    final X8DataModel model;

    ListResultForwarder(final X8DataModel model, final ListLoadListener listener) {
        this.model = model;
        this.listener = listener;
    }

    @Override
    public final void onResult(final int id, final int start, final int total, final List items) {
    	if (items != null) {
    		// total counts the matches from this page on (SearchListener). For example, 20 items
    		// out of 50 sets arg2 to 1, while 50 of 50 sets it to 0.
    		boolean hasMore = (items.size() < total);
            final Message m = model.workerHandler.obtainMessage(118);
            m.arg1 = start;
            m.arg2 = (hasMore? 1: 0);
            m.obj = new Object[]{ items, listener };
            m.sendToTarget();
    	} else {
    		model.mainHandler.post(new ListFailureRunnable(this, id, start));
    	}
    }
}
