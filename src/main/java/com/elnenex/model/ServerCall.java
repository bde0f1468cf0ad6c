package com.elnenex.model;

/**
 * A ServerApi request run on its pool: load() runs there, and deliver() gets its result, or the
 * failure's error code and null, on the main thread.
 */
abstract class ServerCall implements Runnable {
    final ServerApi api;

    ServerCall(final ServerApi api) {
        this.api = api;
    }

    abstract Object load() throws Exception;

    abstract void deliver(int code, Object result);

    @Override
    public final void run() {
        Object loaded = null;
        int error = 0;
        try {
            loaded = load();
        } catch (Throwable e) {
            error = ServerApi.errorCode(e);
        }
        api.mainHandler.post(new ServerCallDelivery(this, error, loaded));
    }
}
