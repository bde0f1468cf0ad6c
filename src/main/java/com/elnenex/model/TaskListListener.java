package com.elnenex.model;

import java.util.List;

/**
 * Receives an index and a list, which TaskListLoadedRunnable and TaskListsLoadedRunnable pass
 * through unchanged.
 */
public interface TaskListListener {

    void onListLoaded(int i, List list);
}
