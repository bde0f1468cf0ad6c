package com.elnenex.ui;

import com.elnenex.model.AppDetail;

/**
 * Posted by onResult with the loaded detail, which is shown on the main thread.
 */
final class DetailUpdateTask implements Runnable {
	final AppDetailActivity activity;
	final AppDetail detail;

	DetailUpdateTask(AppDetailActivity activity, AppDetail detail) {
		this.activity = activity;
		this.detail = detail;
	}

	@Override
	public final void run() {
		activity.showAppDetail(detail);
	}
}
