/*
 * Reports a failed indexed list load to the listener of its IndexedListResultForwarder, passing
 * the request id as the code, the original start and count, and a null list.
 */
package com.elnenex.model;

final class IndexedListFailureRunnable implements Runnable {
    final IndexedListResultForwarder owner;
    final int code;
    final int start;
    final int count;

    IndexedListFailureRunnable(final IndexedListResultForwarder owner, final int code, final int start, final int count) {
        this.owner = owner;
        this.code = code;
        this.start = start;
        this.count = count;
    }

    @Override
    public final void run() {
    	if (owner.listener != null) {
            owner.listener.onTasksLoaded(code, start, count, null);
    	}
    }
}
