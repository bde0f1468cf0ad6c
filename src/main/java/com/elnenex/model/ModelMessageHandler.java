/*
 * Runs X8DataModel operations one message at a time on the looper given at construction. Each
 * message code selects one static X8DataModel method and unpacks its arguments from arg1, arg2 and
 * obj, whose types must match what the sender stored. Results from ListResultForwarder (118),
 * ItemResultForwarder (121) and IndexedListResultForwarder (122) also arrive here, which moves
 * their processing onto this thread. Codes with no case are ignored.
 */
package com.elnenex.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elnenex.model.X8DataModel.AppTaskModel;

import java.util.List;

final class ModelMessageHandler extends Handler {
    final X8DataModel model;

	ModelMessageHandler(final X8DataModel model, final Looper looper) {
    	super(looper);
        this.model = model;
    }

    @Override
    public final void handleMessage(final Message m) {
        switch (m.what){
        case X8DataModel.MSG_REFRESH:
            X8DataModel.loadData(model);
            break;

        case X8DataModel.MSG_REGISTER_APP_LIST_LISTENER:
            X8DataModel.doRegisterAppListener(model, (TaskListListener) m.obj);
            break;

        case X8DataModel.MSG_UNREGISTER_APP_LIST_LISTENER:
            X8DataModel.doUnregisterAppListener(model, (TaskListListener) m.obj);
            break;

        case X8DataModel.MSG_REGISTER_APP_DETAIL_WATCHER:
            // obj is Object[]{String, AppDataListener}; unregistering uses the same pair shape.
            final Object[] watch = (Object[]) m.obj;
            X8DataModel.doRegisterAppWatcher(model, (String) watch[0], (AppDataListener) watch[1]);
            break;

        case X8DataModel.MSG_UNREGISTER_APP_DETAIL_WATCHER:
            final Object[] unwatch = (Object[]) m.obj;
            X8DataModel.doUnregisterAppWatcher(model, (String) unwatch[0], (AppDataListener) unwatch[1]);
            break;

        case X8DataModel.MSG_REGISTER_TASK_LIST_LISTENER:
            X8DataModel.doRegisterTaskListener(model, (ListCallback) m.obj);
            break;

        case X8DataModel.MSG_UNREGISTER_TASK_LIST_LISTENER:
            X8DataModel.doUnregisterTaskListener(model, (ListCallback) m.obj);
            break;

        case X8DataModel.MSG_REGISTER_INJECT_LISTENER:
            // arg1 carries the int key passed to doRegisterInjectListener, and obj is the
            // AppTaskListener.
            X8DataModel.doRegisterInjectListener(model, m.arg1, (AppTaskListener) m.obj);
            break;

        case X8DataModel.MSG_UNREGISTER_INJECT_LISTENER:
            X8DataModel.doUnregisterInjectListener(model, m.arg1, (AppTaskListener) m.obj);
            break;

        case X8DataModel.MSG_ADD_BLACKLIST_ENTRY:
            // obj is String[]{packageName, versionName}.
            X8DataModel.doAddUserBlack(model, ((String[])m.obj)[0], ((String[])m.obj)[1]);
            break;

        case X8DataModel.MSG_UPDATE_GAME_FILTER:
            X8DataModel.doUpdateGameFilter(model);
            break;

        case 111:
            X8DataModel.handleAppAdded(model, (String) m.obj);
            break;

        case 112:
            X8DataModel.handleAppRemoved(model, (String) m.obj);
            break;

        case X8DataModel.MSG_ON_DOWNLOAD_ENQUEUED:
            X8DataModel.doStartDownload(model, (AppTaskModel) m.obj);
            break;

        case X8DataModel.MSG_STOP_DOWNLOAD:
            X8DataModel.doStopDownload(model, (AppTaskModel) m.obj);
            break;

        case X8DataModel.MSG_ON_INJECT_TASK_START:
            // An arg1 of 1 means install after inject; any other value, including 0, means no
            // install.
            final boolean installAfterInject = m.arg1 == 1;
            final AppTaskModel injectTask = (AppTaskModel) m.obj;
            X8DataModel.doStartInject(model, injectTask, installAfterInject);
            break;

        case X8DataModel.MSG_REMOVE_TASK:
            X8DataModel.doRemoveTask(model, (AppTaskModel) m.obj);
            break;

        case X8DataModel.MSG_TASK_STATUS_CHANGED:
            X8DataModel.doUpdateTaskStatus(model, (AppTaskModel) m.obj);
            break;

        case 118:
            // Sent by ListResultForwarder with arg1 as the start and arg2 as 1 when more results
            // remain, 0 otherwise; obj is Object[]{list, ListLoadListener}.
            final int start = m.arg1;
            final boolean hasMore = m.arg2 == 1;
            final Object[] search = (Object[]) m.obj;
            X8DataModel.onSearchResultLoaded(model, start, hasMore, (List) search[0], (ListLoadListener) search[1]);
            break;

        case X8DataModel.MSG_SYNC_PENDING_USER_BLACK:
            X8DataModel.doSyncPendingUserBlack(model);
            break;

        case X8DataModel.MSG_REPORT:
            // obj is a String[] of at least four elements: package, version, signature and reason,
            // in that order; a shorter array throws ArrayIndexOutOfBoundsException.
            final String packageName = ((String[])m.obj)[0];
            final String versionName = ((String[])m.obj)[1];
            final String signature = ((String[])m.obj)[2];
            final String reason = ((String[])m.obj)[3];
            X8DataModel.doReport(model, packageName, versionName, signature, reason);
            break;
        case 121:
            // Sent by ItemResultForwarder only for a non-null item; obj is Object[]{AppDetail,
            // AppDetailListener}.
            final Object[] detail = (Object[]) m.obj;
            X8DataModel.onAppDetailLoaded(model, (AppDetail) detail[0], (AppDetailListener) detail[1]);
            break;
        case 122:
            // Sent by IndexedListResultForwarder, whose arg1 and arg2 hold the start and count of
            // its result; obj is Object[]{list, TaskListCallback}.
            final int nextIndex = m.arg1;
            final int total = m.arg2;
            final Object[] latest = (Object[]) m.obj;
            X8DataModel.onServerListLoaded(model, nextIndex, total, (List) latest[0], (TaskListCallback) latest[1]);
            break;
        }
    }
}
