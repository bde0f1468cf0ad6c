package com.elnenex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elnenex.ui.open.OpenActivity;
import com.elnenex.ui.search.SearchActivity;

/**
 * Opens a link from a banner or an announcement. http(s) links go to the browser; app links are
 * x8zs://app?id=N (detail), x8zs://search?keyword=K (search) and x8zs://open (open tests). Other
 * links are ignored.
 */
public final class UriRouter {

	private UriRouter() {
	}

	public static void route(Context context, String link, String fromSource) {
		if (TextUtils.isEmpty(link)) {
			return;
		}
		Uri uri = Uri.parse(link);
		Intent intent = null;
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		} else if ("x8zs".equals(uri.getScheme()) && "app".equals(uri.getHost())) {
			intent = new Intent(context, AppDetailActivity.class);
			try {
				intent.putExtra("app_id", Integer.parseInt(uri.getQueryParameter("id")));
			} catch (NumberFormatException e) {
				return;
			}
			intent.putExtra("from_source", fromSource);
		} else if ("x8zs".equals(uri.getScheme()) && "search".equals(uri.getHost())) {
			intent = new Intent(context, SearchActivity.class);
			intent.putExtra("keyword", uri.getQueryParameter("keyword"));
		} else if ("x8zs".equals(uri.getScheme()) && "open".equals(uri.getHost())) {
			intent = new Intent(context, OpenActivity.class);
		}
		if (intent == null) {
			return;
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (Throwable thr) {
			thr.printStackTrace();
		}
	}
}
