package com.elnenex.model;

import com.elnenex.model.X8DataModel.AppTaskModel;

/**
 * Told about one task id: the notify runnables call one of these methods per event.
 */
public interface AppTaskListener {

    void onTaskAdded(AppTaskModel task);

    void onTaskUpdated(AppTaskModel task);

    void onTaskRemoved(AppTaskModel task);
}
