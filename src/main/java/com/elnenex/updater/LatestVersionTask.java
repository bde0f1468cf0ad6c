package com.elnenex.updater;

import android.app.Activity;

import com.elnenex.R;
import com.elnenex.model.AppInfo;
import com.elnenex.model.X8DataModel;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.X8Dialog;

import java.io.IOException;

/**
 * Asks the backend for the newest version of this app on a background thread. When this one is
 * the newest, onLatest() runs; when the server has a newer one, a dialog offers its download.
 */
public class LatestVersionTask implements Runnable {
    private UpdateManager manager;

    final void start(UpdateManager manager) {
        this.manager = manager;
        new Thread(this, "LatestVersionTask").start();
    }

    @Override
    public final void run() {
        AppInfo info = X8DataModel.getInstance(manager.activity).getServerApi().fetchLatestVersion();
        manager.activity.runOnUiThread(new LatestVersionResult(this, info));
    }

    final void onResult(AppInfo info) {
        if (info == null) {
            manager.errorCallback.onError(new IOException("newest version not available"));
            return;
        }
        manager.onChecked();
        if (AppUtils.isActivityDead(manager.activity)) {
            return;
        }
        if (info.versionCode <= Integer.parseInt(AppUtils.getVersionCode(manager.activity))) {
            onLatest();
        } else {
            offer(manager.activity, info);
        }
    }

    /** This app is the newest version. */
    protected void onLatest() {
    }

    private static void offer(Activity activity, AppInfo info) {
        X8Dialog dialog = new X8Dialog(activity);
        dialog.setTitleText(activity.getString(R.string.update_title, info.name));
        dialog.setMessageRes(R.string.update_msg);
        dialog.setLeftButton(R.string.dialog_button_cancel, new UpdateCancelClickListener(dialog));
        dialog.setRightButton(R.string.update_now, new UpdateNowClickListener(activity, dialog, info));
        dialog.show();
    }
}
