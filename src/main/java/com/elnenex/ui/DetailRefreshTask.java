package com.elnenex.ui;

/**
 * Posted by onResult when the detail failed to load: shows the message with the retry button.
 */
final class DetailRefreshTask implements Runnable {
	final AppDetailActivity activity;

	DetailRefreshTask(AppDetailActivity activity, int error) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.showLoadFailed();
	}
}
