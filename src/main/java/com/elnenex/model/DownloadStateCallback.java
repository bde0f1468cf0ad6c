/*
 * Turns download lifecycle events for one task id into task status changes on X8DataModel. Each
 * callback looks the task up in model.taskMap and stops with a log line if it is gone. It then
 * calls postTaskStatus and notifies the listeners that injectListenersOf returns for that id.
 * Completion and error also send a broadcast, and start, completion and error are tracked through
 * Analytics.
 */
package com.elnenex.model;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.elnenex.app.Analytics;
import com.elnenex.download.DownloadListener;
import com.elnenex.model.X8DataModel.AppTaskModel;
import com.elnenex.util.AppUtils;

import java.util.ArrayList;

final class DownloadStateCallback implements DownloadListener {
    final X8DataModel model;
    /**
     * This is the key into model.taskMap; no task reference is held, so a task missing from the
     * map gets no further updates.
     */
    private int taskId;

    public DownloadStateCallback(X8DataModel model, int id) {
        this.model = model;
        this.taskId = id;
    }

    @Override
    public final void onStart() {
        AppTaskModel task = (AppTaskModel) model.taskMap.get(taskId);
        if (task == null) {
            Log.e("X8DataModel", "[download callback] unknown task");
            return;
        }
        Analytics.getInstance().trackEvent(Analytics.downloadStartEvent, task.appName);
        X8DataModel.postTaskStatus(model, task, 1, -1, 0, null);
        ArrayList listeners = X8DataModel.injectListenersOf(model, taskId);
        X8DataModel.notifyTaskUpdated(model, task, listeners);
    }

    @Override
    public final void onComplete() {
        AppTaskModel task = (AppTaskModel) model.taskMap.get(taskId);
        if (task == null) {
            Log.e("X8DataModel", "[download callback] unknown task");
            return;
        }
        // The package name is read from the downloaded archive at task.appPath; a mismatch with
        // appPkg is only logged and does not stop completion.
        String realPkgName = AppUtils.getArchivePackageName(model.appContext, task.appPath);
        if (!TextUtils.isEmpty(realPkgName) && !realPkgName.equals(task.appPkg)) {
            String givenPkgName = task.appPkg;
            Log.d("X8DataModel", "[download callback] "+task.appName+" pkg mistake: " +"reak pkg is"+realPkgName+", but was given "+givenPkgName);
        }
        Analytics.getInstance().trackEvent(Analytics.downloadFinishedEvent, task.appName);
        // Status 5 with progress 100 is posted, followed by a broadcast that carries the task id.
        X8DataModel.postTaskStatus(model, task, 5, 100, 0, null);
        ArrayList listeners = X8DataModel.injectListenersOf(model, taskId);
        X8DataModel.notifyTaskUpdated(model, task, listeners);
        Intent intent = new Intent("com.elnenex.download_completed");
        // setPackage restricts delivery to receivers inside this app's own package.
        intent.setPackage(model.appContext.getPackageName());
        intent.putExtra("task_id", task.taskId);
        model.appContext.sendBroadcast(intent);
    }

    @Override
    public final void onError(Throwable error, int code) {
        Log.e("X8DataModel", "[download callback] error: " + code+" "+error);
        // The error number is derived before the task lookup, so it is computed even when the task
        // is unknown.
        int errNo = AppUtils.getErrorCode(error);
        AppTaskModel task = (AppTaskModel) model.taskMap.get(taskId);
        if (task == null) {
            Log.e("X8DataModel", "[download callback] unknown task");
            return;
        }
        // The reported message is the exception's simple class name, a colon and its message, for
        // example "IOException:timeout"; a null message appears as "null".
        Analytics.getInstance().trackEventWithErrorMessage(Analytics.downloadErrorEvent, task.appName, error.getClass().getSimpleName() + ":" + error.getMessage());
        X8DataModel.postTaskStatus(model, task, 4, -1, errNo, error);
        ArrayList listeners = X8DataModel.injectListenersOf(model, taskId);
        X8DataModel.notifyTaskUpdated(model, task, listeners);
        // Unlike the completion intent, this one has no package set and carries only the error
        // number, not the task id.
        Intent intent = new Intent("com.elnenex.download_error");
        intent.putExtra("error", errNo);
        model.appContext.sendBroadcast(intent);
    }

    @Override
    public final void onProgress(long downloaded, long fileSize, int speed) {
        AppTaskModel task = (AppTaskModel) model.taskMap.get(taskId);
        if (task == null) {
            Log.e("X8DataModel", "[download callback] unknown task");
            return;
        }
        // Progress is a whole percent: 512 of 2048 bytes gives 100.0F*512/2048 = 25. A fileSize of
        // 0 makes the float quotient infinite, and the int cast turns that into Integer.MAX_VALUE;
        // 0 of 0 gives NaN, which casts to 0.
        X8DataModel.postTaskStatus(model, task, 2, (int) (100.0F * downloaded / fileSize), 0, null);
        // The speed is kept in the task, and it is set before
        // listeners are notified.
        task.speed = speed;
        ArrayList listeners = X8DataModel.injectListenersOf(model, taskId);
        X8DataModel.notifyTaskUpdated(model, task, listeners);
    }

    @Override
    public final void onPause() {
        AppTaskModel task = (AppTaskModel) model.taskMap.get(taskId);
        if (task == null) {
            Log.e("X8DataModel", "[download callback] unknown task");
            return;
        }
        // Status 3 with progress -1; a pause sends no analytics event and no broadcast.
        X8DataModel.postTaskStatus(model, task, 3, -1, 0, null);
        ArrayList listeners = X8DataModel.injectListenersOf(model, taskId);
        X8DataModel.notifyTaskUpdated(model, task, listeners);
    }
}
