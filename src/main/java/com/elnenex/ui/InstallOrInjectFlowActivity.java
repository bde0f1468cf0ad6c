package com.elnenex.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elnenex.R;
import com.elnenex.model.X8DataModel;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.X8Dialog;

/**
 * Dialog-only screen for the app or task named by the "task_id", "app_pkg" or "app" extra. The
 * "action" extra picks the flow: 1 installs the X8 build (the original is uninstalled first), 2
 * starts the inject, 3 installs a downloaded or backup APK. Dismissing a dialog finishes the screen
 * unless its button handed off to another screen (dialogHandled); that screen's result continues
 * the flow in onActivityResult.
 */
public class InstallOrInjectFlowActivity extends AppCompatActivity {
	boolean dialogHandled;
	String packageName;
	X8DataModel.AppDataModel app;
	X8DataModel.AppTaskModel task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int action = intent.getIntExtra("action", 0);
		if (intent.hasExtra("task_id")) {
			this.task = X8DataModel.getInstance(this).findTaskById(intent.getIntExtra("task_id", 0));
			if (this.task != null) {
				this.packageName = this.task.appPkg;
			}
		} else if (intent.hasExtra("app_pkg")) {
			this.packageName = intent.getStringExtra("app_pkg");
			this.app = X8DataModel.getInstance(this).findAppByPackage(this.packageName);
		} else {
			this.app = intent.getParcelableExtra("app");
			if (this.app != null) {
				this.packageName = this.app.packageName;
			}
		}
		if (this.task == null && this.app == null) {
			this.finish();
		} else if (action == 2) {
			X8Dialog dialog = newDialog(R.string.dialog_title_inject, R.string.dialog_msg_inject);
			dialog.setLeftButton(R.string.dialog_button_cancel, new DismissOnlyClickListener(this, dialog));
			dialog.setRightButton(R.string.dialog_button_confirm, new InstallOrInjectClickListener(this, dialog));
			dialog.setOnDismissListener(new InjectDismissListener(this));
			dialog.show();
		} else if (action == 1 && AppUtils.isPackageInstalled(this, this.packageName)) {
			// The X8 build is signed differently, so the original has to go first.
			X8Dialog dialog = newDialog(R.string.dialog_title_uninstall, R.string.dialog_msg_uninstall);
			dialog.setLeftButton(R.string.dialog_button_cancel, new DismissNegativeClickListener(this, dialog));
			dialog.setRightButton(R.string.dialog_button_uninstall, new ClickStartInstallListener(this, dialog));
			dialog.setOnCancelListener(new ClearInstallFlagCancelListener(this));
			dialog.setOnDismissListener(new OnDismissRefreshListener(this));
			dialog.show();
		} else if (action == 1 || action == 3) {
			checkInstall();
		} else {
			this.finish();
		}
	}

	private X8Dialog newDialog(int titleRes, int messageRes) {
		this.dialogHandled = false;
		X8Dialog dialog = new X8Dialog(this);
		dialog.setTitle(titleRes);
		dialog.setMessageRes(messageRes);
		return dialog;
	}

	private boolean canInstall() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
	}

	/**
	 * Asks for the unknown-sources permission when installs are not allowed, else confirms the
	 * install.
	 */
	private void checkInstall() {
		X8Dialog dialog;
		if (!canInstall()) {
			dialog = newDialog(R.string.dialog_title_unknown_sources, R.string.dialog_msg_unknown_sources);
			dialog.setLeftButton(R.string.dialog_button_cancel, new DismissNegativeClickListener(this, dialog));
			dialog.setRightButton(R.string.dialog_button_settings, new OpenUnknownSourcesClickListener(this, dialog));
			dialog.setOnDismissListener(new UnknownSourcesDismissListener(this));
		} else {
			dialog = newDialog(R.string.dialog_title_install, R.string.dialog_msg_install);
			dialog.setLeftButton(R.string.dialog_button_help, new ClickInstallHelperListener(this, dialog));
			dialog.setRightButton(R.string.dialog_button_install, new ClickConfirmInstallListener(this, dialog));
			dialog.setOnDismissListener(new InstallDismissListener(this));
		}
		dialog.setOnCancelListener(new ClearInstallFlagCancelListener(this));
		dialog.show();
	}

	/**
	 * Hands the task's file, or the backup's file, to the system installer.
	 */
	void installApk() {
		AppUtils.installApk(this, this.task != null ? this.task.appPath : this.app.filePath);
	}

	/**
	 * 100 returns from the uninstall, 102 from the unknown-sources settings, 101 from the
	 * installer; the flow goes on only when the step took effect.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && !AppUtils.isPackageInstalled(this, this.packageName)) {
			checkInstall();
		} else if (requestCode == 102 && canInstall()) {
			checkInstall();
		} else {
			this.finish();
		}
	}

	static void handleDismiss(InstallOrInjectFlowActivity activity) {
		if (!activity.dialogHandled) {
			activity.finish();
		}
	}
}
