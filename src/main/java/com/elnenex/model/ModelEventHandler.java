/*
 * Because the Handler is bound to the looper passed in, doInjectApk and finishBuildTask run on
 * that looper's thread one message at a time. Message 100 starts injecting the ApkBuildTask in obj
 * and 101 finishes it; other codes are ignored.
 */
package com.elnenex.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Dispatches build task messages to the inject manager on the given looper.
 */
final class ModelEventHandler extends Handler {
    final AppInjectManager manager;
    
    ModelEventHandler(final AppInjectManager manager, final Looper looper) {
    	super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(final Message m) {
        switch (m.what){
        case 100:
            manager.doInjectApk((ApkBuildTask) m.obj);
            break;

        case 101:
            manager.finishBuildTask((ApkBuildTask) m.obj);
            break;
        }
    }
}
