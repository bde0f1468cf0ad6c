/*
 * Posted by ListResultForwarder when a search returns no list; it forwards the request id and
 * start to that forwarder's listener, if one is set.
 */
package com.elnenex.model;

final class ListFailureRunnable implements Runnable {
    final ListResultForwarder owner;
    final int code;
    final int start;

    ListFailureRunnable(final ListResultForwarder owner, final int code, final int start) {
        this.owner = owner;
        this.code = code;
        this.start = start;
    }

    @Override
    public final void run() {
    	if (owner.listener != null) {
            owner.listener.onLoaded(code, start, false, null);
    	}
    }
}
