/*
 * Reports a failed detail load to the listener of its ItemResultForwarder, with the request id as
 * the code; it is skipped if that listener is null.
 */
package com.elnenex.model;

final class ItemFailureRunnable implements Runnable {
    final ItemResultForwarder owner;
    final int code;
    final AppDetail item;

    ItemFailureRunnable(final ItemResultForwarder owner, final int code, final AppDetail item) {
        this.owner = owner;
        this.code = code;
        this.item = item;
    }

    @Override
    public final void run() {
    	if (owner.listener != null) {
            owner.listener.onResult(code, item);
    	}
    }
}
