package com.elnenex.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;

import com.elnenex.apkbuilder.ApkBuilder;
import com.elnenex.apkbuilder.ApkBuilderEventListener;
import com.elnenex.util.AppUtils;

import java.io.File;

/**
 * Queues inject builds on its own thread through ModelEventHandler: code 100 starts a build in the
 * engine, code 101 marks it finished. A task id that is still building is not started twice.
 */
public final class AppInjectManager {

	private static AppInjectManager instance;

	final Context appContext;
	final Handler handler;
	final SparseArray running = new SparseArray();

	public static synchronized AppInjectManager getInstance(Context context) {
		if (instance == null) {
			instance = new AppInjectManager(context);
		}
		return instance;
	}

	private AppInjectManager(Context context) {
		appContext = context.getApplicationContext();
		HandlerThread thread = new HandlerThread("AppInjectManager");
		thread.start();
		handler = new ModelEventHandler(this, thread.getLooper());
	}

	/**
	 * Where the X8 build of an installed package goes: x8zs/injected_apk/<package>.apk on external
	 * storage. Null when the package is not installed.
	 */
	public static File getInjectedApkFile(Context context, String packageName) {
		if (!AppUtils.isPackageInstalled(context, packageName)) {
			return null;
		}
		return new File(new File(Environment.getExternalStorageDirectory(), "x8zs/injected_apk"), packageName + ".apk");
	}

	/**
	 * Injects the APK file at path in place.
	 */
	public void injectApkFile(int taskId, String path, ApkBuilderEventListener listener) {
		handler.obtainMessage(100, new ApkBuildTask(this, taskId, path, path, listener)).sendToTarget();
	}

	/**
	 * Builds the X8 file at path from a copy of the installed package's APK, which is kept as a
	 * backup in x8zs/extracted_apk. Every call builds anew, so reinject changes nothing here.
	 */
	public void injectInstalledApp(int taskId, String packageName, String path, boolean reinject,
			ApkBuilderEventListener listener) {
		File backup = new File(new File(Environment.getExternalStorageDirectory(), "x8zs/extracted_apk"), packageName + ".apk");
		ApkBuildTask task = new ApkBuildTask(this, taskId, backup.getAbsolutePath(), path, listener);
		try {
			task.sourcePath = appContext.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			listener.onEvent(taskId, 0, -3);
			return;
		}
		handler.obtainMessage(100, task).sendToTarget();
	}

	/**
	 * Runs on the manager's thread: copies an installed APK to the build's input first, then
	 * starts the engine, whose events come back through the task.
	 */
	final void doInjectApk(ApkBuildTask task) {
		if (running.get(task.taskId) != null) {
			Log.d("AppInjectManager", "[doInjectApk] already building " + task.taskId);
			return;
		}
		if (task.sourcePath != null) {
			new File(task.inPath).getParentFile().mkdirs();
			if (!AppUtils.copyFile(new File(task.sourcePath), new File(task.inPath))) {
				task.listener.onEvent(task.taskId, 0, -2);
				return;
			}
		}
		running.put(task.taskId, task);
		new ApkBuilder(task.taskId, task.inPath, task.outPath, task).start();
	}

	final void finishBuildTask(ApkBuildTask task) {
		running.remove(task.taskId);
	}
}
