package com.elnenex.model;

import com.elnenex.apkbuilder.ApkBuilderEventListener;

/**
 * One queued inject build: the APK read (inPath) and the X8 build written (outPath). Engine events
 * pass through to the listener; the last one (100, -4 or another negative code) also sends code
 * 101 so the manager lets the task id build again.
 */
final class ApkBuildTask implements ApkBuilderEventListener {
    final AppInjectManager manager;
    final int taskId;
    final String inPath;
    final String outPath;
    final ApkBuilderEventListener listener;
    /** the installed APK copied to inPath before the build, or null */
    String sourcePath;

    ApkBuildTask(final AppInjectManager manager, final int taskId, final String inPath, final String outPath,
            final ApkBuilderEventListener listener) {
        this.manager = manager;
        this.taskId = taskId;
        this.inPath = inPath;
        this.outPath = outPath;
        this.listener = listener;
    }

    @Override
    public final void onEvent(final int taskId, final int progress, final int msgId) {
        listener.onEvent(taskId, progress, msgId);
        if (msgId == 100 || msgId < 0) {
            manager.handler.obtainMessage(101, this).sendToTarget();
        }
    }
}
