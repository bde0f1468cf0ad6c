/*
 * Renders one backup row and handles its two buttons. bind must run before clicks do anything,
 * since onClick ignores taps while no item is set. The delete button opens a confirmation dialog
 * whose listeners reach back into this view for its item and fragment; the open button packs the
 * item into an app model and starts InstallOrInjectFlowActivity with it.
 */
package com.elnenex.ui.task;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.model.X8DataModel;
import com.elnenex.ui.InstallOrInjectFlowActivity;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.X8Dialog;

final class BackupItemView extends LinearLayout implements View.OnClickListener {
    final BackupFragment fragment;
    private ImageView icon;
    private TextView name;
    private TextView path;
    private TextView desc;
    private ImageView deleteButton;
    private Button openButton;
    /**
     * Last item bound; the confirm-delete listener reads it to know which file and list entry to
     * remove.
     */
    BackupItem item;

    public BackupItemView(BackupFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
        LayoutInflater.from(this.getContext()).inflate(R.layout.backup_item_view, this, true);
        this.icon = (ImageView)this.findViewById(R.id.icon);
        this.name = (TextView)this.findViewById(R.id.name);
        this.path = (TextView)this.findViewById(R.id.path);
        this.desc = (TextView)this.findViewById(R.id.desc);
        this.deleteButton = (ImageView)this.findViewById(R.id.del);
        this.deleteButton.setOnClickListener(this);
        this.openButton = (Button)this.findViewById(R.id.btn);
        this.openButton.setOnClickListener(this);
        this.setGravity(Gravity.CENTER_VERTICAL);
        // Fixed 80dp row height; AbsListView layout params are used because the view is placed
        // inside a ListView.
        this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int)AppUtils.dpToPx(this.getContext(), 80.0F)));
    }

    public final void bind(BackupItem item) {
        this.item = item;
        this.icon.setImageDrawable(item.icon);
        this.name.setText(item.appName);
        // Show the shorter /sdcard form of the primary storage path
        String tempPath = item.apkPath.replace("/storage/emulated/0", "/sdcard");
        // For example /storage/emulated/0/x8zs/extracted_apk/a.apk displays as
        // /sdcard/x8zs/extracted_apk/a.apk; paths without that prefix pass through unchanged.
        this.path.setText(tempPath);
        this.desc.setText(item.versionText);
    }

    public void onClick(View view) {
        if (this.item != null) {
            X8Dialog dialog;
            if (view == this.deleteButton) {
                dialog = new X8Dialog(this.getContext());
                dialog.setTitle(R.string.dialog_title_delete);
                dialog.setMessageRes(R.string.dialog_msg_delete_backup);
                dialog.setLeftButton(R.string.dialog_button_cancel, new CancelDeleteListener(this, dialog));
                dialog.setRightButton(R.string.dialog_button_confirm, new ConfirmDeleteListener(this, dialog));
                dialog.show();
            } else if (view == this.openButton) {
                // The model is marked not installed and not an X8 version, with filePath set to
                // the backup's path and the saved icon path as iconUrl.
                X8DataModel.AppDataModel app = X8DataModel.AppDataModel.create();
                app.name = this.item.appName;
                app.iconUrl = this.item.iconPath;
                app.size = this.item.apkSize;
                app.packageName = this.item.packageName;
                app.filterStatus = 0;
                app.installed = false;
                app.isX8Version = false;
                app.filePath = this.item.apkPath;
                Intent intent = new Intent(this.getContext(), InstallOrInjectFlowActivity.class);
                intent.putExtra("app", app);
                // The activity receives the model under the "app" key and the action code under
                // the "action" key.
                intent.putExtra("action", 3);
                this.getContext().startActivity(intent);
            }
        }

    }

}
