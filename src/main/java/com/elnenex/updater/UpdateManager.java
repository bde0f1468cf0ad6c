package com.elnenex.updater;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Checks the backend for a newer version of this app through a LatestVersionTask. The check on
 * start runs at most once a day (shouldCheck); a check the user asks for runs at once.
 */
public class UpdateManager {
    /** The screen that asked; it has no callbacks of its own. */
    public interface UpdateCallback {
    }

    public interface UpdateErrorCallback {
        void onError(Exception e);
    }

    static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;
    private static final String PREFS = "updater";
    private static final String KEY_LAST_CHECK = "last_check";

    final Activity activity;
    final UpdateErrorCallback errorCallback;
    private final LatestVersionTask task;

    public UpdateManager(Activity activity, UpdateCallback callback, UpdateErrorCallback errorCallback, LatestVersionTask task) {
        this.activity = activity;
        this.errorCallback = errorCallback;
        this.task = task;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when no check has answered within the last day. */
    public boolean shouldCheck() {
        long last = prefs().getLong(KEY_LAST_CHECK, 0);
        long now = System.currentTimeMillis();
        return now - last >= CHECK_INTERVAL_MS;
    }

    public void check() {
        task.start(this);
    }

    /** The server answered: the next check on start waits a day. */
    final void onChecked() {
        prefs().edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
    }
}
