package com.elnenex.app;

import android.app.Application;

import com.elnenex.model.X8DataModel;

/**
 * The manifest's Application. Keeps itself as the process-wide context and starts the data model:
 * the first app load, the game filter refresh and the sync of reports that failed to send earlier.
 */
public class X8Application extends Application {

	private static X8Application instance;

	public static X8Application getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		X8DataModel model = X8DataModel.getInstance(this);
		model.requestRefresh();
		model.requestFilterRefresh();
		model.requestSyncPendingUserBlack();
	}
}
