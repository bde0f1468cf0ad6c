/*
 * A non-null item goes to the worker handler as message 121 for onAppDetailLoaded; a null item is
 * posted to the main handler as a failure with the request id.
 */
package com.elnenex.model;

import android.os.Message;

final class ItemResultForwarder implements AppDetailListener {
    final AppDetailListener listener;
    final X8DataModel model;

    ItemResultForwarder(final X8DataModel model, final AppDetailListener listener) {
        this.model = model;
        this.listener = listener;
    }

    @Override
    public final void onResult(final int id, final AppDetail item) {
    	if (item != null) {
            final Message m = model.workerHandler.obtainMessage(121);
            m.obj = new Object[]{ item, listener };
            m.sendToTarget();
    	} else {
    		model.mainHandler.post(new ItemFailureRunnable(this, id, item));
    	}
    }
}
