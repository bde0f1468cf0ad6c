/*
 * Shows and drives the next step for one app and its download or inject task. The button holds an
 * AppDataModel and an AppTaskModel and keeps registrations in the X8DataModel singleton in step
 * with them: an app watch per package and an inject listener per task id. It redraws through
 * updateStyle whenever either model changes. Model callbacks filter by task id or package name and
 * rebind through setAppData and setTaskData, so those setters and release are where registrations
 * change. onClick follows the same order of checks as updateStyle (minus the enabled check), so
 * the label and the action agree.
 */
package com.elnenex.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elnenex.R;
import com.elnenex.model.AppDataListener;
import com.elnenex.model.AppTaskListener;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.model.X8DataModel.AppTaskModel;
import com.elnenex.ui.InstallOrInjectFlowActivity;
import com.elnenex.util.AppUtils;

public class AppStateButton extends Button implements View.OnClickListener, AppDataListener, AppTaskListener {
    /**
     * Either model may be null. A TaskItemView can bind a task with no app, and an app brings its
     * task through appData.task.
     */
    private AppDataModel appData;
    private AppTaskModel taskData;

    public AppStateButton(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public AppStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public AppStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    public AppStateButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setOnClickListener(this);
    }

    /**
     * Models are compared by reference, so passing the same instance again changes no
     * registrations but still redraws.
     */
    public final void setAppData(AppDataModel appData) {
        if (this.appData != appData) {
            // The old package watch is cancelled here when another app replaces it, or when no
            // task is bound; clearing the app keeps the watch for a bound task.
            if (this.appData != null && (taskData == null || appData != null)) {
                X8DataModel.getInstance(getContext()).cancelAppWatch(this.appData.packageName, this);
            }
            if (appData != null) {
                // The new app's package is watched so app callbacks reach this button.
                X8DataModel.getInstance(getContext()).requestAppWatch(appData.packageName, this);
            }            
        }
        this.appData = appData;

        // A non-null app replaces the bound task with appData.task, even when that is null. A null
        // app leaves the task in place and only redraws.
        if (appData != null) {
            setTaskData(appData.task);
        } else {
            updateStyle();
        }
    }

    /**
     * On a change, the old task's inject listener is dropped by its id. Its package watch is
     * cancelled only when no app is bound, because otherwise that watch belongs to the app. The
     * new task then gets both registrations.
     */
    public final void setTaskData(AppTaskModel taskData) {
        if (this.taskData != taskData) {
            if (this.taskData != null) {
                X8DataModel.getInstance(getContext()).unregisterInjectListener(this.taskData.taskId, this);
                if (appData == null) {
                    X8DataModel.getInstance(getContext()).cancelAppWatch(this.taskData.appPkg, this);
                }
            }
            if (taskData != null) {
                X8DataModel.getInstance(getContext()).registerInjectListener(taskData.taskId, this);
                X8DataModel.getInstance(getContext()).requestAppWatch(taskData.appPkg, this);
            }
        }
        this.taskData = taskData;
        // The redraw runs even for the same instance, so a callback delivering an updated object
        // still refreshes the label.
        updateStyle();
    }

    /**
     * Maps task status 0 to 10 to a label and colors: orange for 4 and 9, gray for 6 to 8, green
     * for the rest. Other values change nothing. Every caller passes this.taskData, so reading
     * this.taskData.type in case 0 reads the argument.
     */
    private void applyTaskStyle(AppTaskModel taskData) {
        switch (taskData.status) {
        case 0:
        {
            if (this.taskData.type == 1) {
                setTextColor(getResources().getColorStateList(R.drawable.app_button_text_green));
                setBackgroundResource(R.drawable.app_button_bg_green);
                this.setText(R.string.download);
            }
            else {
                setTextColor(getResources().getColorStateList(R.drawable.app_button_text_green));
                setBackgroundResource(R.drawable.app_button_bg_green);
                this.setText(R.string.load_plugin);
            }
            
        } break;

        case 1:
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_green));
            setBackgroundResource(R.drawable.app_button_bg_green);
            this.setText(R.string.downloading);
        } break;

        case 2:
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_green));
            setBackgroundResource(R.drawable.app_button_bg_green);
            this.setText(R.string.downloading);
        } break;

        case 3:
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_green));
            setBackgroundResource(R.drawable.app_button_bg_green);
            this.setText(R.string.resume);
        } break;

        case 4:
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_orange));
            setBackgroundResource(R.drawable.app_button_bg_orange);
            this.setText(R.string.please_retry);
        } break;

        case 5:
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_green));
            setBackgroundResource(R.drawable.app_button_bg_green);
            this.setText(R.string.install);
        } break;

        case 6:
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_gray));
            setBackgroundResource(R.drawable.app_button_bg_gray);
            this.setText(R.string.pending);
        } break;

        case 7:
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_gray));
            setBackgroundResource(R.drawable.app_button_bg_gray);
            this.setText(R.string.loading);
        } break;

        case 8:
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_gray));
            setBackgroundResource(R.drawable.app_button_bg_gray);
            this.setText(R.string.loading);
        } break;

        case 9:
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_orange));
            setBackgroundResource(R.drawable.app_button_bg_orange);
            this.setText(R.string.please_retry);
        } break;

        case 10: 
        {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_green));
            setBackgroundResource(R.drawable.app_button_bg_green);
            this.setText(R.string.install2);
        } break;
        }
    }

    /**
     * The checks run in order, and the first match wins. For example, an installed app with
     * filterStatus -1 and a type-2 task at status 9 shows start_app, and the task is not
     * consulted. isX8Version is checked before installed, so such an app always shows start_app
     * while the button is enabled.
     */
    private void updateStyle() {
        if (!isEnabled()) {
            this.setText(R.string.download);
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_gray));
            setBackgroundResource(R.drawable.app_button_bg_gray);
        } else if (appData != null && appData.isX8Version) {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_blue));
            setBackgroundResource(R.drawable.app_button_bg_blue);
            this.setText(R.string.start_app);
        } else if (appData != null && appData.installed && appData.filterStatus < 0) {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_blue));
            setBackgroundResource(R.drawable.app_button_bg_blue);
            this.setText(R.string.start_app);
        } else if (appData != null && appData.installed) {
            // For an installed app only type-2 tasks style the button. Any other task falls back
            // to load_plugin.
            if (taskData != null && taskData.type == 2) {
                applyTaskStyle(taskData);
            }
            else {
                setTextColor(getResources().getColorStateList(R.drawable.app_button_text_green));
                setBackgroundResource(R.drawable.app_button_bg_green);
                this.setText(R.string.load_plugin);
            }
        } else if (appData != null) {
            if (taskData != null) {
                applyTaskStyle(taskData);
            }
            else {
                setTextColor(getResources().getColorStateList(R.drawable.app_button_text_green));
                setBackgroundResource(R.drawable.app_button_bg_green);
                this.setText(R.string.download);
            }
        } else if (taskData != null) {
            applyTaskStyle(taskData);
        } else {
            setTextColor(getResources().getColorStateList(R.drawable.app_button_text_orange));
            setBackgroundResource(R.drawable.app_button_bg_orange);
            this.setText("WTF");
        }
    }

    /**
     * Used for type-1 tasks, and taskData must be non-null. Status 0 and 3 enqueue the download, 1
     * and 2 stop it, 4 removes the task and then enqueues the same object, and 5 opens the flow
     * with action 3. Other statuses do nothing.
     */
    private void applyTaskCommand() {
        switch (taskData.status) {
        case 0:
            X8DataModel.getInstance(getContext()).enqueueDownload(taskData);
            break;

        case 1:
        case 2:
            X8DataModel.getInstance(getContext()).stopDownload(taskData);
            break;

        case 3:
            X8DataModel.getInstance(getContext()).enqueueDownload(taskData);
            break;

        case 4:
            X8DataModel.getInstance(getContext()).removeTask(taskData);
            X8DataModel.getInstance(getContext()).enqueueDownload(taskData);
            break;

        case 5:
            startFlowActivity(3);
            break;
        }
    }

    /**
     * The task id is sent in preference to the package, and the receiver gets only one of them.
     * When taskData is null, appData must be set, or the package lookup throws.
     */
    private void startFlowActivity(int action) {
        Intent intent = new Intent(getContext(), InstallOrInjectFlowActivity.class);
        if (taskData != null) {
            intent.putExtra("task_id", taskData.taskId);
        }
        else {
            intent.putExtra("app_pkg", appData.packageName);   
        }            
        intent.putExtra("action", action);
        getContext().startActivity(intent);
    }

    /**
     * Click actions for other task types. 0 opens the flow with action 2, 6..8 only show a toast,
     * 9 opens action 2 (the inject resets the failed task), and 10 opens action 1. Other statuses
     * do nothing.
     */
    private void applyInjectCommand() {
        switch (taskData.status) {
        case 0:
            startFlowActivity(2);
            break;

        case 6:
        case 7:
        case 8:
            Toast.makeText(getContext(), R.string.inject_control_tip, Toast.LENGTH_SHORT).show();
            break;

        case 9:
            startFlowActivity(2);
            break;

        case 10:
            startFlowActivity(1);
            break;

        default:
            break;
        }
    }

    /**
     * Launches the app's package first, then the task's. With neither model bound it does nothing.
     */
    private void openApp() {
        if (appData != null) {
            AppUtils.launchApp(getContext(), appData.packageName);
        } else if (taskData != null) {
            AppUtils.launchApp(getContext(), taskData.appPkg);
        }
    }

    @Override
    public void onClick(View v) {
        if (appData != null) {
            // This copies the app's current task straight into the field, without the registration
            // changes setTaskData makes, so the click acts on the task the app model holds now.
            taskData = appData.task;
        }
        if (appData != null && appData.isX8Version) {
            openApp();
        } else if (appData != null && appData.installed && appData.filterStatus < 0) {
            openApp();
        } else if (appData != null && appData.installed) {
            // An installed app with a type-2 task follows that task. Any other task, or none,
            // opens the flow with action 2.
            if (taskData != null && taskData.type == 2) {
                applyInjectCommand();
            }
            else {
                startFlowActivity(2);
            }
        } else if (appData != null) {
            if (taskData != null) {
                if (taskData.type == 1) {
                    applyTaskCommand();
                }
                else {
                    applyInjectCommand();
                }
            }
            else if (appData != null) {
                // With an app but no task, the app model itself starts a new download.
                X8DataModel.getInstance(getContext()).startDownload(appData);
            }
            else if (taskData != null) {
                X8DataModel.getInstance(getContext()).enqueueDownload(taskData);
            }
        } else if (taskData != null) {
            if (taskData.type == 1) {
                applyTaskCommand();
            }
            else {
                applyInjectCommand();
            }
        }
        else {
            Log.e("AppStateButton", "WTF");
        }
    }

    /**
     * Matches by task id, or by the bound app's package. For example, a button bound only to app
     * "p" accepts a new task for "p" even though no task id is known yet.
     */
    private boolean matchesTask(AppTaskModel taskData) {
        return (this.taskData != null && this.taskData.taskId == taskData.taskId)
                || (this.appData != null && this.appData.packageName.equals(taskData.appPkg));
    }

    /**
     * Matches on the package of either the bound app or the bound task.
     */
    private boolean matchesData(AppDataModel appData) {
        return (this.appData != null && this.appData.packageName.equals(appData.packageName))
                || (this.taskData != null && this.taskData.appPkg.equals(appData.packageName));
    }

    @Override
    public final void onTaskAdded(AppTaskModel taskData) {
        if (matchesTask(taskData)) {
            setTaskData(taskData);
        }
    }

    @Override
    public final void onTaskUpdated(AppTaskModel taskData) {
        if (matchesTask(taskData)) {
            setTaskData(taskData);
        }
    }

    /**
     * Clearing the task drops its inject listener. Its package watch is cancelled only if no app
     * is bound.
     */
    @Override
    public final void onTaskRemoved(AppTaskModel taskData) {
        if (matchesTask(taskData)) {
            setTaskData(null);
        }
    }

    @Override
    public final void onAppAdded(AppDataModel appData) {
        if (matchesData(appData)) {
            setAppData(appData);
        }
    }

    @Override
    public final void onAppChanged(AppDataModel appData) {
        if (matchesData(appData)) {
            setAppData(appData);
        }
    }

    @Override
    public final void onAppRemoved(AppDataModel appData) {
        // A removed app that still carries serverInfo stays bound and the button only redraws.
        // Without serverInfo the app is cleared, and per setAppData its watch stays if a task is
        // bound.
        if (matchesData(appData)) {
            if (appData.serverInfo != null) {
                updateStyle();
            }
            else {
                setAppData(null);
            }
        }
    }

    /**
     * Cancels the watch on the app's package, or on the task's package when no app is bound. It
     * then drops the inject listener, treating task id 0 as no task. Fields are not cleared.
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
    }

    
}
