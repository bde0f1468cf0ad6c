package com.elnenex.app;

import android.util.Log;

/**
 * Stand-in for the statistics service that counts installs of X8 builds. It only logs.
 */
public final class StatsReporter {

	public static final String EVENT_APP_INSTALLED = "app_installed";

	private static final StatsReporter instance = new StatsReporter();

	public static StatsReporter getInstance() {
		return instance;
	}

	public void report(String event, String value) {
		Log.i("StatsReporter", event + " " + value);
	}
}
