package com.elnenex.model;

import java.util.List;

/**
 * Receives a code and a list, which TaskListLoadedRunnable and TaskListsLoadedRunnable pass
 * through unchanged.
 */
public interface TaskListListener {

    void onListLoaded(int code, List list);
}
