package com.elnenex.apkbuilder;

/**
 * Stand-in for the event interface of the APK injection engine (com.elnenex.apkbuilder). msgId
 * 1000 is the start, 1 a progress step, 95 to 99 the signing step, 100 the end, and a negative
 * msgId an error.
 */
public interface ApkBuilderEventListener {

	void onEvent(int taskId, int progress, int msgId);
}
