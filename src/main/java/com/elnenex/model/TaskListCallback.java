package com.elnenex.model;

import java.util.List;

/**
 * Result of X8DataModel.fetchServerList: code 0, the next page index (0 at the end), the total
 * and the TimestampedList days; on failure the error code and a null list.
 */
public interface TaskListCallback {
	void onTasksLoaded(int code, int index, int total, List items);
}
