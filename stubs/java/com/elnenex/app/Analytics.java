package com.elnenex.app;

import android.util.Log;

/**
 * Stand-in for the analytics service the app reports its events to. It only logs each event.
 */
public final class Analytics {

	public static final String downloadStartEvent = "download_start";
	public static final String downloadFinishedEvent = "download_finished";
	public static final String downloadErrorEvent = "download_error";
	public static final String packStartEvent = "pack_start";
	public static final String packFinishedEvent = "pack_finished";
	public static final String packErrorEvent = "pack_error";
	public static final String appDetailDownloadButtonClickEvent = "app_detail_download_click";
	public static final String searchEvent = "search";

	private static final Analytics instance = new Analytics();

	public static Analytics getInstance() {
		return instance;
	}

	public void trackEvent(String event, String label) {
		Log.i("Analytics", event + " " + label);
	}

	public void trackEventWithErrorCode(String event, String label, int errorCode) {
		Log.i("Analytics", event + " " + label + " error " + errorCode);
	}

	public void trackEventWithErrorMessage(String event, String label, String message) {
		Log.i("Analytics", event + " " + label + " error " + message);
	}

	public void trackEventWithParam(String event, String key, String value) {
		Log.i("Analytics", event + " " + key + "=" + value);
	}

	public void flush() {
		Log.i("Analytics", "flush");
	}
}
