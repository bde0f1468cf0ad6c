package com.elnenex.model;

import java.util.List;

/**
 * Receives the task list (X8DataModel.AppTaskModel items) from the data model.
 */
public interface ListCallback {
	void onListLoaded(List items);
}
