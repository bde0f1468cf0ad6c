/*
 * A non-null list goes to the worker handler as message 122, which ModelMessageHandler passes to
 * onServerListLoaded; a null list is reported as a failure on the main handler.
 */
package com.elnenex.model;

import android.os.Message;

import java.util.List;

final class IndexedListResultForwarder implements LatestReleaseListener {
    final TaskListCallback listener;
    final X8DataModel model;

    IndexedListResultForwarder(final X8DataModel model, final TaskListCallback listener) {
        this.model = model;
        this.listener = listener;
    }

    @Override
    public final void onResult(final int id, final int start, final int count, final List items) {
    	if (items != null) {
            final Message m = model.workerHandler.obtainMessage(122);
            m.arg1 = start;
            m.arg2 = count;
            // The list and listener travel together in obj, because a Message has only two int
            // slots besides it.
            m.obj = new Object[]{ items, listener };
            m.sendToTarget();
    	} else {
    		model.mainHandler.post(new IndexedListFailureRunnable(this, id, start, count));
    	}
    }
}
