/*
 * Renders one task row: icon, name, progress bar and status line, an AppStateButton that shares
 * the task, and a delete control that opens a confirm dialog. bindTask moves the row's inject
 * listener and app watch in X8DataModel from the previous task to the new one and hands the task
 * to the button. App callbacks then track appData for the task's package, and updateStatus
 * rewrites the status from both models. The status shows the all-done message when the app already
 * qualifies, and otherwise follows the task status. release cancels the row's registrations and
 * the button's.
 */
package com.elnenex.ui.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elnenex.R;
import com.elnenex.glide.module.ApkIconModel;
import com.elnenex.model.AppDataListener;
import com.elnenex.model.AppTaskListener;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.model.X8DataModel.AppTaskModel;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.X8Dialog;

public final class TaskItemView extends LinearLayout
        implements View.OnClickListener, AppDataListener, AppTaskListener {
    private ImageView iconView;
    private TextView nameView;
    private TextView statusView;
    private ProgressBar progressBar;
    private ImageView deleteButton;
    private AppStateButton actionButton;

    /**
     * Package-private so TaskDeleteClickListener can read the task id and package. It is never
     * reset to null once bound.
     */
    AppTaskModel taskData;
    /**
     * Only app callbacks that match by package set this. It stays null until the model reports the
     * app.
     */
    private AppDataModel appData;

    public TaskItemView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.task_item_view, this, true);

        iconView = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        statusView = (TextView) findViewById(R.id.status);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        deleteButton = (ImageView) findViewById(R.id.del);
        deleteButton.setOnClickListener(this);
        actionButton = (AppStateButton) findViewById(R.id.btn);

        setGravity(Gravity.CENTER_VERTICAL);

        // Each row has a fixed height of 80dp inside the adapter view.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                (int)AppUtils.dpToPx(getContext(), 80)));
    }

    /**
     * A null task is ignored, and the current binding stays as it was.
     */
    public final void bindTask(final AppTaskModel data) {
        if (data == null) {
            return;
        }

        // The old registrations are removed before the new ones are added. Rebinding the same task
        // therefore unregisters and registers it again.
        if (taskData != null) {
            X8DataModel.getInstance(getContext()).unregisterInjectListener(taskData.taskId, this);
            X8DataModel.getInstance(getContext()).cancelAppWatch(taskData.appPkg, this);
            // The app of another package no longer describes this row, here or in its button.
            if (!taskData.appPkg.equals(data.appPkg)) {
                appData = null;
                actionButton.setAppData(null);
            }
        }
        taskData = data;
        X8DataModel.getInstance(getContext()).registerInjectListener(taskData.taskId, this);
        X8DataModel.getInstance(getContext()).requestAppWatch(taskData.appPkg, this);

        if (!TextUtils.isEmpty(data.appIcon)) {
            Glide.with(getContext()).load(Uri.parse(data.appIcon)).into(iconView);
        } else {
            Glide.with(getContext()).from(ApkIconModel.class).load(new ApkIconModel(taskData.appPkg)).into(iconView);
        }

        nameView.setText(data.appName);

        // The button gets the task too. Its app is kept unless the package changed above.
        actionButton.setTaskData(taskData);

        updateStatus();
    }

    /**
     * Requires taskData. Every caller's match check needs a bound task or an app that was matched
     * through one, so it is set by then. Progress is written first, so it updates even when the
     * all-done message returns early.
     */
    private void updateStatus() {
        progressBar.setProgress(taskData.progress);

        if (appData != null) {
            // These two early returns mirror the conditions under which AppStateButton shows
            // start_app.
            if (appData.isX8Version) {
                statusView.setText(getResources().getString(R.string.all_done_status));
                return;
            }

            if (appData.installed && appData.filterStatus < 0) {
                statusView.setText(getResources().getString(R.string.all_done_status));
                return;
            }
        }

        // Status values outside 0 to 10 leave the previous text in place.
        switch (taskData.status) {
            case 0: {
                if (taskData.type == 1) {
                    statusView.setText(getResources().getString(R.string.download_pause_status));
                } else {
                    statusView.setText(getResources().getString(R.string.download_pause_status));
                }
            }
            break;
            case 1:
            case 2: {
                // Fills the string with the progress value and the formatted speed.
                statusView.setText(getResources().getString(
                        R.string.downloading_status,
                        taskData.progress,
                        AppUtils.formatSize(taskData.speed)));
            }
            break;
            case 3: {
                statusView.setText(getResources().getString(R.string.download_pause_status));
            }
            break;
            case 4: {
                statusView.setText(getResources().getString(R.string.download_error_status));
            }
            break;
            case 5: {
                statusView.setText(R.string.download_complete_status);
            }
            break;
            case 6: {
                statusView.setText(getResources().getString(R.string.inject_pending_status));
            }
            break;
            case 7:
            case 8: {
                statusView.setText(getResources().getString(R.string.injecting_status, taskData.progress));
            }
            break;
            case 9: {
                statusView.setText(getResources().getString(R.string.inject_error_status));
            }
            break;
            case 10: {
                statusView.setText(R.string.inject_complete_status);
            }
            break;
        }
    }

    @Override
    public final void onClick(View v) {
        if (v == deleteButton) {
            X8Dialog dialog = new X8Dialog(getContext());
            dialog.setTitle(R.string.dialog_title_delete);
            dialog.setMessageRes(R.string.dialog_msg_delete_task);
            dialog.setLeftButton(R.string.dialog_button_cancel, new TaskCancelClickListener(this, dialog));
            dialog.setRightButton(R.string.dialog_button_confirm, new TaskDeleteClickListener(this, dialog));
            dialog.show();
        }
    }

    /**
     * Matches on the package of either the stored app or the bound task. Because taskData is never
     * cleared, a row keeps matching its task's package after onAppRemoved.
     */
    private boolean matchesData(AppDataModel appData) {
        return (this.appData != null && this.appData.packageName.equals(appData.packageName))
                || (this.taskData != null && this.taskData.appPkg.equals(appData.packageName));
    }

    @Override
    public final void onTaskAdded(AppTaskModel taskData) {
        // A matching task only refreshes the status text. The stored taskData is not replaced, so
        // the text reflects the object bound by bindTask.
        boolean updateStatus = (this.taskData != null && this.taskData.taskId == taskData.taskId)
                || (this.appData != null && this.appData.packageName.equals(taskData.appPkg));
        if (updateStatus) {
            updateStatus();
        }
    }

    @Override
    public final void onTaskUpdated(AppTaskModel taskData) {

    }

    @Override
    public final void onTaskRemoved(AppTaskModel taskData) {

    }

    @Override
    public final void onAppAdded(AppDataModel appData) {
        if (matchesData(appData)) {
            this.appData = appData;
            updateStatus();
        }
    }

    @Override
    public final void onAppChanged(AppDataModel appData) {
        if (matchesData(appData)) {
            this.appData = appData;
            updateStatus();
        }
    }

    @Override
    public final void onAppRemoved(AppDataModel appData) {
        // With the app cleared, the status falls back to the task alone.
        if (matchesData(appData)) {
            this.appData = null;
            updateStatus();
        }
    }

    /**
     * Cancels the watch on the app's package, or on the task's package when no app is set, and
     * drops the inject listener unless the task id is 0.
     */
    public final void release() {
        String appPkg = null;
        int taskId = 0;
        if (appData != null) {
            appPkg = appData.packageName;
        }
        if (taskData != null) {
            taskId = taskData.taskId;
            if (appPkg == null) {
                appPkg = taskData.appPkg;
            }
        }
        if (appPkg != null) {
            X8DataModel.getInstance(getContext()).cancelAppWatch(appPkg, this);
        }
        if (taskId != 0) {
            X8DataModel.getInstance(getContext()).unregisterInjectListener(taskId, this);
        }

        // The button holds its own watch and listener, so it is released too.
        actionButton.release();
    }

}
