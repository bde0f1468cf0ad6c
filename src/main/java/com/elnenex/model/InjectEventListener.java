/*
 * Turns APK builder events into status changes for the task with the given id in model.taskMap. A
 * negative message id other than -4 becomes an error number, which is tracked, posted as status 9
 * and broadcast. Any other id may set progress or a start or finish status, and listeners are
 * notified afterwards in every non-error case.
 */
package com.elnenex.model;

import android.content.Intent;
import android.util.Log;

import com.elnenex.app.Analytics;
import com.elnenex.apkbuilder.ApkBuilderEventListener;
import com.elnenex.model.X8DataModel.AppTaskModel;

import java.util.ArrayList;

final class InjectEventListener implements ApkBuilderEventListener {
    final X8DataModel model;

    InjectEventListener(final X8DataModel model) {
        this.model = model;
    }

    @Override
    public final void onEvent(final int taskId, final int progress, final int msgId) {
        Log.d("X8DataModel", "[inject callback] "+taskId+", "+progress+", "+msgId);
        final AppTaskModel task = (AppTaskModel) model.taskMap.get(taskId);
        if (task == null) {
            Log.e("X8DataModel", "[inject callback] unknown task");
            return;
        }
        // Listeners are fetched once for the task id and used on both the error path and the
        // normal path.
        final ArrayList listeners = X8DataModel.injectListenersOf(model, taskId);
        // negative codes are errors, except -4 which counts as a finished inject
        if (msgId < 0 && msgId != -4) {
            final int errNo;
            // For example, msgId -7 falls in the -5 to -9 group and becomes 13, while -50 matches
            // no case and becomes 255.
            switch (msgId) {
            	case -1:
            	case -2:
            	case -3:
            		errNo = 12;
            		break;
            	case -5:
            	case -6:
            	case -7:
            	case -8:
            	case -9:
            		errNo = 13;
            		break;
            	case -100:
            		errNo = 16;
            		break;
            	case -101:
            		errNo = 8;
            		break;
            	case -102:
            		errNo = 7;
            		break;
            	case -103:
            		errNo = 9;
            		break;
            	case -104:
            		errNo = 15;
            		break;
            	case -105:
            		errNo = 14;
            		break;
            	case -106:
            		errNo = 10;
            		break;
            	default:
            		errNo = 255;
            }

            Analytics.getInstance().trackEventWithErrorCode(Analytics.packErrorEvent, task.appName, errNo);
            X8DataModel.postTaskStatus(model, task, 9,  -1, errNo, null);
            X8DataModel.notifyTaskUpdated(model, task, listeners);
            // The error broadcast has no package set and carries only the error number.
            final Intent intent = new Intent("com.elnenex.inject_error");
            intent.putExtra("error", errNo);
            model.appContext.sendBroadcast(intent);
        } else {
        	// Ids 1 and 1001 post status 7 with the builder's progress, 95 through 99 post status
        	// 8, 1000 posts status 6 at 0, and 100 or -4 post status 10 at 100. Any other id posts
        	// nothing but still notifies listeners.
        	switch (msgId){
            case 1:
            case 1001:
                X8DataModel.postTaskStatus(model, task, 7, progress, 0, null);
                break;
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
                X8DataModel.postTaskStatus(model, task, 8, progress, 0, null);
                break;

            case 1000:
                Analytics.getInstance().trackEvent(Analytics.packStartEvent, task.appName);
                X8DataModel.postTaskStatus(model, task, 6,  0, 0, null);
                break;
            
            case 100:
            case -4:
            	Analytics.getInstance().trackEvent(Analytics.packFinishedEvent, task.appName);
                X8DataModel.postTaskStatus(model, task, 10, 100, 0, null);
                final Intent intent2 = new Intent("com.elnenex.inject_completed");
                // Restricted to this app's package and carrying the task id, like the download
                // completion broadcast.
                intent2.setPackage(model.appContext.getPackageName());
                intent2.putExtra("task_id", task.taskId);
                model.appContext.sendBroadcast(intent2);
                break;
            }
            X8DataModel.notifyTaskUpdated(model, task, listeners);
        }
    }
}
