package com.elnenex.model;

/**
 * Hands a ServerCall's result to its deliver() on the main thread.
 */
final class ServerCallDelivery implements Runnable {
    final ServerCall call;
    final int code;
    final Object result;

    ServerCallDelivery(final ServerCall call, final int code, final Object result) {
        this.call = call;
        this.code = code;
        this.result = result;
    }

    @Override
    public final void run() {
        call.deliver(code, result);
    }
}
