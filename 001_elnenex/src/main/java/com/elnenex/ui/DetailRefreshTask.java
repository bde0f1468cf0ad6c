package com.elnenex.ui;

/**
 * Posted by onResult when the detail failed to load: shows the message with the retry button.
 */
final class DetailRefreshTask implements Runnable {
	final AppDetailActivity activity;
	final int error;

	DetailRefreshTask(AppDetailActivity activity, int error) {
		this.activity = activity;
		this.error = error;
	}

	@Override
	public final void run() {
		activity.showLoadFailTask();
	}
}
