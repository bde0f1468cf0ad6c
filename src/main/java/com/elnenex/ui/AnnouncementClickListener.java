package com.elnenex.ui;

import android.view.View;

import com.elnenex.model.Announcement;

/**
 * Routes a tapped announcement row to its url.
 */
final class AnnouncementClickListener implements View.OnClickListener {
	final AppDetailActivity activity;
	final Announcement announcement;

	AnnouncementClickListener(AppDetailActivity activity, Announcement announcement) {
		this.activity = activity;
		this.announcement = announcement;
	}

	@Override
	public final void onClick(View v) {
		UriRouter.route(activity, announcement.url, AppDetailActivity.class.getSimpleName() + "Announcement");
	}
}
