package com.elnenex.model;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.elnenex.apkbuilder.ApkBuilderEventListener;
import com.elnenex.app.StatsReporter;
import com.elnenex.download.DownloadNames;
import com.elnenex.download.DownloadManager;
import com.elnenex.download.DownloadRecord;
import com.elnenex.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds installed apps, server-listed apps and download/inject tasks in one process-wide object.
 * Registration and task changes go through workerHandler to the single worker thread. Listener
 * callbacks are posted to mainHandler, and most of them receive copies of the lists.
 */
public final class X8DataModel {

	/**
	 * Message codes for workerHandler. Each value must stay distinct because messages are told
	 * apart by msg.what.
	 */
	static final int MSG_REFRESH = 100;
	static final int MSG_REGISTER_APP_LIST_LISTENER = 101;
	static final int MSG_UNREGISTER_APP_LIST_LISTENER = 102;
	static final int MSG_REGISTER_APP_DETAIL_WATCHER = 103;
	static final int MSG_UNREGISTER_APP_DETAIL_WATCHER = 104;
	static final int MSG_REGISTER_TASK_LIST_LISTENER = 105;
	static final int MSG_UNREGISTER_TASK_LIST_LISTENER = 106;
	static final int MSG_REGISTER_INJECT_LISTENER = 107;
	static final int MSG_UNREGISTER_INJECT_LISTENER = 108;
	static final int MSG_ADD_BLACKLIST_ENTRY = 109;
	static final int MSG_UPDATE_GAME_FILTER = 110;
	static final int MSG_ON_DOWNLOAD_ENQUEUED = 113;
	static final int MSG_STOP_DOWNLOAD = 114;
	static final int MSG_ON_INJECT_TASK_START = 115;
	static final int MSG_REMOVE_TASK = 116;
	static final int MSG_TASK_STATUS_CHANGED = 117;
	static final int MSG_SYNC_PENDING_USER_BLACK = 119;
	static final int MSG_REPORT = 120;

	private static X8DataModel instance;
	/**
	 * The thread is started in the static initializer so that its looper exists when the
	 * workerHandler field initializer calls getLooper() during construction.
	 */
	private static final HandlerThread workerThread = new HandlerThread("X8DataModel");
	static {
		workerThread.start();
	}

	final ServerApi serverApi;
	final DownloadManager downloader;
	/**
	 * Written by loadData and read from other threads, hence volatile.
	 */
	volatile boolean hasX8App;
	final Context appContext;
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	final List loadedApps = new ArrayList();
	final List allApps = new ArrayList();
	final List visibleApps = new ArrayList();
	final Map appWatchers = new HashMap();
	final List appListeners = new ArrayList();

	final SparseArray taskMap = new SparseArray();
	final SparseArray injectListeners = new SparseArray();
	final List taskListeners = new ArrayList();
	final TaskDbHelper database;

	final List blacklistedPackages = new ArrayList();
	GamesFilter gameFilter = new GamesFilter();

	/**
	 * Becomes true only at the end of loadData, after every list is filled. Before that, register
	 * calls only store the listener and wait for loadData's broadcast.
	 */
	volatile boolean loaded = false;
	final Handler workerHandler = new ModelMessageHandler(this, workerThread.getLooper());

	ApkBuilderEventListener apkBuilderListener = new InjectEventListener(this);

	/**
	 * Lazy singleton. The context passed on later calls is ignored, and only the application
	 * context is kept.
	 */
	public static synchronized X8DataModel getInstance(Context context) {
		if (instance == null) {
			instance = new X8DataModel(context);
		}
		return instance;
	}

	private X8DataModel(Context context) {
		appContext = context.getApplicationContext();
		database = new TaskDbHelper(appContext);
		serverApi = new ServerApi(appContext);
		downloader = new DownloadManager("x8zs");
		// If registration fails, the error is only printed, and install/remove broadcasts will
		// then not reach the model. packageReceiver is declared at the bottom of the class, but
		// all field initializers run before this body, so it is already set here.
		try {
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			filter.addDataScheme("package");
			appContext.registerReceiver(packageReceiver, filter);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	static ArrayList injectListenersOf(X8DataModel model, int taskId) {
		return model.getInjectListeners(taskId);
	}

	/**
	 * Builds every result in locals first, then publishes them to the model fields, sets loaded
	 * and notifies. A listener therefore never sees a half-filled list. Each app is linked to the
	 * first task with the same package.
	 */
	static void loadData(X8DataModel model) {
		long startTime = SystemClock.uptimeMillis();
		List apps = model.loadInstalledApps();
		model.hasX8App = AppUtils.hasX8App(apps);
		long appTime = SystemClock.uptimeMillis();
		Log.d("X8DataModel", "[loadData] app load time: " + (appTime - startTime));
		List tasks = model.loadTaskRecords();
		for (Iterator iter = apps.iterator(); iter.hasNext();) {
			AppDataModel app = (AppDataModel) iter.next();
			app.task = findTaskByPackage(app.packageName, tasks);
		}
		long taskTime = SystemClock.uptimeMillis();
		Log.d("X8DataModel", "[loadData] task load time: " + (taskTime - appTime));
		// Filter fallback order: the saved file, then the bundled asset, then an empty filter. The
		// filter is never null after this.
		GamesFilter filter = model.loadFilterFromFile();
		if (filter == null) {
			filter = model.loadDefaultFilter();
		}
		if (filter == null) {
			filter = new GamesFilter();
		}
		for (Iterator iter = apps.iterator(); iter.hasNext();) {
			AppDataModel app = (AppDataModel) iter.next();
			applyFilterResult(filter, app);
		}
		long filterTime = SystemClock.uptimeMillis();
		Log.d("X8DataModel", "[loadData] support status fill time: " + (filterTime - taskTime));
		// The user blacklist is stored as one "|"-joined string. Example: "a.b|c.d" gives [a.b,
		// c.d]. The "|" is escaped because the separator is a regex.
		List userBlacklist = AppUtils.splitToList(model.appContext.getSharedPreferences("x8zs_user_black_pref", Context.MODE_PRIVATE)
				.getString("black_pkg_list", ""), "\\|");
		List visible = model.filterAppList(apps, filter, userBlacklist);
		Log.d("X8DataModel", "[loadData] app filter time: " + (SystemClock.uptimeMillis() - filterTime));
		model.allApps.addAll(apps);
		for (Iterator iter = tasks.iterator(); iter.hasNext();) {
			AppTaskModel task = (AppTaskModel) iter.next();
			model.taskMap.put(task.taskId, task);
		}
		model.visibleApps.addAll(visible);
		model.gameFilter = filter;
		model.blacklistedPackages.addAll(userBlacklist);
		model.loaded = true;
		// Listeners receive code 11 when an installed app passed AppUtils.hasX8App, otherwise 0.
		if (model.hasX8App) {
			model.notifyAppLists(11, model.visibleApps, model.appListeners);
		} else {
			model.notifyAppLists(0, model.visibleApps, model.appListeners);
		}
		model.notifyTaskList(model.taskMap, model.taskListeners);
	}

	/**
	 * Each server entry is converted through toAppDataModel, so a package already known reuses its
	 * existing model object. The grouped result is delivered on the main thread.
	 */
	static void onServerListLoaded(X8DataModel model, int code, int index, List groups, TaskListCallback callback) {
		List result = new ArrayList();
		List apps = new ArrayList();
		for (Iterator iter = groups.iterator(); iter.hasNext();) {
			TimestampedList group = (TimestampedList) iter.next();
			TimestampedList groupModel = new TimestampedList();
			groupModel.timestamp = group.timestamp;
			groupModel.items = new ArrayList();
			for (Iterator appIter = group.items.iterator(); appIter.hasNext();) {
				AppDataModel app = model.toAppDataModel((ServerAppInfo) appIter.next());
				apps.add(app);
				groupModel.items.add(app);
			}
			result.add(groupModel);
		}
		model.loadedApps.addAll(apps);
		model.mainHandler.post(new IndexedListDeliveryRunnable(model, callback, code, index, result));
	}

	static void onSearchResultLoaded(X8DataModel model, int code, boolean hasMore, List details, ListLoadListener listener) {
		List apps = new ArrayList();
		for (Iterator iter = details.iterator(); iter.hasNext();) {
			apps.add(model.toAppDataModel((ServerAppInfo) iter.next()));
		}
		model.loadedApps.addAll(apps);
		model.mainHandler.post(new ListDeliveryRunnable(model, listener, code, hasMore, apps));
	}

	/**
	 * isNew is read before the put, so the task-added and task-list notifications fire only the
	 * first time this task id is seen.
	 */
	static void doStartDownload(X8DataModel model, AppTaskModel task) {
		boolean isNew = model.taskMap.get(task.taskId) == null;
		model.taskMap.put(task.taskId, task);
		String url = task.appUrl;
		String path = task.appPath;
		File file = new File(path);
		// With no file on disk, old status and progress would describe a download that no longer
		// exists, so they are reset and the parent directory is created.
		if (!file.exists()) {
			task.status = 0;
			task.progress = 0;
			task.errorCode = 0;
			task.exception = null;
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		}
		DownloadRecord record = new DownloadRecord();
		record.id = task.taskId;
		record.appDestPath = path;
		record.appUrl = url;
		model.downloader.startTask(record, new DownloadStateCallback(model, task.taskId));
		SQLiteDatabase db = model.database.getWritableDatabase();
		ContentValues values = toContentValues(task);
		// Delete then insert acts as an upsert keyed by task_id, leaving exactly one row per task.
		db.delete("app_task_list", "task_id=" + task.taskId, null);
		if (db.insert("app_task_list", null, values) == -1L) {
			Log.e("X8DataModel", "[doStartDownload] insert failed");
		}
		if (isNew) {
			model.notifyTaskChanged(task, model.getInjectListeners(task.taskId));
			model.notifyTaskList(model.taskMap, model.taskListeners);
		}
		AppDataModel app = model.findAppByPackage(task.appPkg);
		if (app != null) {
			app.task = task;
			model.notifyAppUpdated(app, model.getAppWatchers(task.appPkg));
		}
	}

	/**
	 * Mutates the task on the caller's thread, then hands it to the worker. A progress of 0 or
	 * less keeps the previous value; for example, an update with progress 0 leaves 40 at 40.
	 */
	static void postTaskStatus(X8DataModel model, AppTaskModel task, int status, int progress,
			int errorCode, Throwable exception) {
		task.status = status;
		if (progress > 0) {
			task.progress = progress;
		}
		task.errorCode = errorCode;
		task.exception = exception;
		Message msg = model.workerHandler.obtainMessage(MSG_TASK_STATUS_CHANGED);
		msg.obj = task;
		msg.sendToTarget();
	}

	/**
	 * Starts injection into the file at task.appPath. An already installed package is injected
	 * from the installed app, with the reinject flag passed on; otherwise the file itself is used.
	 */
	static void doStartInject(X8DataModel model, AppTaskModel task, boolean reinject) {
		boolean isNew = model.taskMap.get(task.taskId) == null;
		model.taskMap.put(task.taskId, task);
		String path = task.appPath;
		File file = new File(path);
		if (!file.exists()) {
			task.status = 0;
			task.progress = 0;
			task.errorCode = 0;
			task.exception = null;
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		} else if (task.status != 10 && task.status != 0) {
			task.status = 0;
			task.progress = 0;
			task.errorCode = 0;
			task.exception = null;
			file.delete();
		}
		if (AppUtils.isPackageInstalled(model.appContext, task.appPkg)) {
			AppInjectManager.getInstance(model.appContext).injectInstalledApp(task.taskId, task.appPkg, path,
					reinject, model.apkBuilderListener);
		} else {
			AppInjectManager.getInstance(model.appContext).injectApkFile(task.taskId, path, model.apkBuilderListener);
		}
		SQLiteDatabase db = model.database.getWritableDatabase();
		ContentValues values = toContentValues(task);
		db.delete("app_task_list", "task_id=" + task.taskId, null);
		if (db.insert("app_task_list", null, values) == -1L) {
			Log.e("X8DataModel", "[doStartInject] insert failed");
		}
		if (isNew) {
			model.notifyTaskChanged(task, model.getInjectListeners(task.taskId));
			model.notifyTaskList(model.taskMap, model.taskListeners);
		}
		AppDataModel app = model.findAppByPackage(task.appPkg);
		if (app != null) {
			app.task = task;
			model.notifyAppUpdated(app, model.getAppWatchers(task.appPkg));
		}
	}

	/**
	 * Reuses or creates the app model. filterStatus is always taken from the detail, but a minimal
	 * serverInfo is built only when none exists, so richer data already held is kept.
	 * detail.category must be non-null.
	 */
	static void onAppDetailLoaded(X8DataModel model, AppDetail detail, AppDetailListener listener) {
		AppDataModel app = model.findAppByPackage(detail.packageName);
		if (app == null) {
			app = AppDataModel.create();
			app.name = detail.appName;
			app.iconUrl = detail.iconUrl;
			app.size = detail.size;
			app.packageName = detail.packageName;
			app.task = findTaskByPackage(detail.packageName, model.taskMap);
		}
		app.filterStatus = detail.filterStatus;
		if (app.serverInfo == null) {
			ServerAppInfo info = new ServerAppInfo();
			info.appId = detail.appId;
			info.packageName = detail.packageName;
			info.appName = detail.appName;
			info.iconUrl = detail.iconUrl;
			info.version = detail.version;
			info.size = detail.size;
			info.url = detail.url;
			info.summary = detail.summary;
			info.category = detail.category.name;
			info.downloads = detail.downloads;
			info.score = detail.score;
			info.updateTime = detail.updateTime;
			info.filterStatus = detail.filterStatus;
			app.serverInfo = info;
		}
		model.loadedApps.add(app);
		model.mainHandler.post(new ItemDeliveryRunnable(model, listener, detail));
	}

	/**
	 * A listener already registered is not added twice. It gets a snapshot of current tasks only
	 * when loadData has finished.
	 */
	static void doRegisterTaskListener(X8DataModel model, ListCallback listener) {
		if (listener != null) {
			if (!model.taskListeners.contains(listener)) {
				model.taskListeners.add(listener);
			}
			if (model.loaded) {
				SparseArray tasks = model.taskMap;
				List taskList = new ArrayList();
				for (int i = 0; i < tasks.size(); i++) {
					taskList.add(tasks.valueAt(i));
				}
				model.mainHandler.post(new ListNotifyRunnable(model, listener, taskList));
			}
		}
	}

	/**
	 * A package already on the list is ignored. The whole list is rewritten to preferences on each
	 * add, and commit() writes synchronously on the worker thread.
	 */
	static void doAddUserBlack(X8DataModel model, String packageName, String versionName) {
		if (!model.blacklistedPackages.contains(packageName)) {
			model.blacklistedPackages.add(packageName);
			AppDataModel app = model.findAppByPackage(packageName);
			if (app != null) {
				model.visibleApps.remove(app);
				model.notifyAppChanged(app, model.getAppWatchers(packageName));
				model.notifyAppLists(0, model.visibleApps, model.appListeners);
			}
			SharedPreferences prefs = model.appContext.getSharedPreferences("x8zs_user_black_pref", Context.MODE_PRIVATE);
			prefs.edit().putString("black_pkg_list", AppUtils.joinList(model.blacklistedPackages, "|")).commit();
			RuleInfo rule = new RuleInfo();
			rule.packageName = packageName;
			rule.versionName = versionName;
			// A non-zero result counts as a failed report. The entry is queued as
			// "package;version" in a "|"-joined list; for example, "a;1.0" plus b 2.0 gives
			// "a;1.0|b;2.0".
			if (model.serverApi.reportUserBlack(AppUtils.getDeviceInfo(model.appContext), rule) != 0) {
				// keep the entry so that it can be sent again later
				String pending = prefs.getString("black_pkg_list_pending", "");
				String value = TextUtils.isEmpty(pending) ? packageName + ";" + versionName
						: pending + "|" + packageName + ";" + versionName;
				prefs.edit().putString("black_pkg_list_pending", value).commit();
			}
		}
	}

	static void doReport(X8DataModel model, String packageName, String versionName, String signature,
			String reason) {
		RuleInfo rule = new RuleInfo();
		rule.packageName = packageName;
		rule.versionName = versionName;
		rule.signature = signature;
		rule.reason = reason;
		model.serverApi.report(AppUtils.getDeviceInfo(model.appContext), rule);
	}

	/**
	 * Retries every queued report and stores back only those that failed again. When all succeed,
	 * the stored value becomes the join of an empty list. Entries come from doAddUserBlack in
	 * "package;version" form.
	 */
	static void doSyncPendingUserBlack(X8DataModel model) {
		List remaining = new ArrayList();
		SharedPreferences prefs = model.appContext.getSharedPreferences("x8zs_user_black_pref", Context.MODE_PRIVATE);
		List pending = AppUtils.splitToList(prefs.getString("black_pkg_list_pending", ""), "\\|");
		DeviceInfo deviceInfo = AppUtils.getDeviceInfo(model.appContext);
		for (Iterator iter = pending.iterator(); iter.hasNext();) {
			String entry = (String) iter.next();
			String[] parts = entry.split(";", -1);
			String packageName = parts[0];
			String versionName = parts[1];
			RuleInfo rule = new RuleInfo();
			rule.packageName = packageName;
			rule.versionName = versionName;
			if (model.serverApi.reportUserBlack(deviceInfo, rule) != 0) {
				remaining.add(entry);
			}
		}
		prefs.edit().putString("black_pkg_list_pending", AppUtils.joinList(remaining, "|")).commit();
	}

	static void doUnregisterInjectListener(X8DataModel model, int taskId, AppTaskListener listener) {
		if (listener != null) {
			ArrayList listeners = (ArrayList) model.injectListeners.get(taskId);
			if (listeners != null) {
				listeners.remove(listener);
			}
		}
	}

	static void doStopDownload(X8DataModel model, AppTaskModel task) {
		model.downloader.pauseTask(task.taskId);
	}

	static void doUnregisterAppListener(X8DataModel model, TaskListListener listener) {
		if (listener != null) {
			model.appListeners.remove(listener);
		}
	}

	static void doUnregisterTaskListener(X8DataModel model, ListCallback listener) {
		if (listener != null) {
			model.taskListeners.remove(listener);
		}
	}

	/**
	 * The model is removed from allApps and visibleApps and marked uninstalled, but stays in
	 * loadedApps. Watchers and list listeners are told only when the app was visible.
	 */
	static void handleAppRemoved(X8DataModel model, String packageName) {
		AppDataModel app = model.findAppByPackage(packageName);
		if (app == null) {
			Log.e("X8DataModel", "[handleAppRemoved] app not in list");
		} else {
			model.allApps.remove(app);
			app.installed = false;
			app.isX8Version = false;
			if (model.visibleApps.remove(app)) {
				Log.d("X8DataModel", "[handleAppRemoved] our app removed");
				model.notifyAppChanged(app, model.getAppWatchers(packageName));
				model.notifyAppLists(0, model.visibleApps, model.appListeners);
			} else {
				Log.d("X8DataModel", "[handleAppRemoved] other app removed");
			}
		}
	}

	/**
	 * A null fetch keeps the current filter. The in-memory filter is replaced only when some list
	 * differs, but the file is rewritten whenever a filter was fetched.
	 */
	static void doUpdateGameFilter(X8DataModel model) {
		GamesFilter filter = model.serverApi.fetchGamesFilter();
		if (filter != null) {
			GamesFilter current = model.gameFilter;
			boolean same = current != null
					&& AppUtils.listsEqual(filter.supportNames, current.supportNames)
					&& AppUtils.listsEqual(filter.unsupportNames, current.unsupportNames)
					&& AppUtils.listsEqual(filter.supportPkgs, current.supportPkgs)
					&& AppUtils.listsEqual(filter.unsupportPkgs, current.unsupportPkgs)
					&& AppUtils.listsEqual(filter.whiteNames, current.whiteNames)
					&& AppUtils.listsEqual(filter.whitePkgs, current.whitePkgs)
					&& AppUtils.listsEqual(filter.blackNames, current.blackNames)
					&& AppUtils.listsEqual(filter.blackPkgs, current.blackPkgs);
			if (!same) {
				model.gameFilter = filter;
			}
			try {
				File file = model.appContext.getFileStreamPath("filter");
				// The keys written here must match those read by loadFilterFromFile.
				JSONObject filterObj = new JSONObject();
				JSONArray whiteNames = new JSONArray();
				AppUtils.listToJsonArray(filter.whiteNames, whiteNames);
				filterObj.put("white_name_list", whiteNames);
				JSONArray whitePkgs = new JSONArray();
				AppUtils.listToJsonArray(filter.whitePkgs, whitePkgs);
				filterObj.put("white_pkg_list", whitePkgs);
				JSONArray blackNames = new JSONArray();
				AppUtils.listToJsonArray(filter.blackNames, blackNames);
				filterObj.put("black_name_list", blackNames);
				JSONArray blackPkgs = new JSONArray();
				AppUtils.listToJsonArray(filter.blackPkgs, blackPkgs);
				filterObj.put("black_pkg_list", blackPkgs);
				JSONArray supportNames = new JSONArray();
				AppUtils.listToJsonArray(filter.supportNames, supportNames);
				filterObj.put("support_name_list", supportNames);
				JSONArray supportPkgs = new JSONArray();
				AppUtils.listToJsonArray(filter.supportPkgs, supportPkgs);
				filterObj.put("support_pkg_list", supportPkgs);
				JSONArray unsupportNames = new JSONArray();
				AppUtils.listToJsonArray(filter.unsupportNames, unsupportNames);
				filterObj.put("unsupport_name_list", unsupportNames);
				JSONArray unsupportPkgs = new JSONArray();
				AppUtils.listToJsonArray(filter.unsupportPkgs, unsupportPkgs);
				filterObj.put("unsupport_pkg_list", unsupportPkgs);
				AppUtils.writeFileBytes(file.getAbsolutePath(), filterObj.toString().getBytes());
			} catch (IOException e) {
				Log.w("X8DataModel", "Got exception saving game filter.", e);
			} catch (JSONException e) {
				Log.w("X8DataModel", "Got exception saving game filter.", e);
			}
		}
	}

	/**
	 * Drops the task from memory, from the downloader (download tasks only), from disk and from
	 * the table. Its inject listeners are notified but stay registered, and the app model loses
	 * its task link.
	 */
	static void doRemoveTask(X8DataModel model, AppTaskModel task) {
		model.taskMap.remove(task.taskId);
		if (task.type == AppTaskModel.TASK_TYPE_DOWNLOAD) {
			model.downloader.cancelTask(task.taskId);
			if (!TextUtils.isEmpty(task.appPath)) {
				new File(task.appPath).delete();
			}
		} else if (task.type == AppTaskModel.TASK_TYPE_INJECT && !TextUtils.isEmpty(task.appPath)) {
			new File(task.appPath).delete();
		}
		model.database.getWritableDatabase().delete("app_task_list", "task_id=" + task.taskId, null);
		ArrayList listeners = model.getInjectListeners(task.taskId);
		if (listeners != null) {
			model.mainHandler.post(new TaskRemovedNotifyRunnable(model, listeners, task));
		}
		model.notifyTaskList(model.taskMap, model.taskListeners);
		AppDataModel app = model.findAppByPackage(task.appPkg);
		if (app != null) {
			app.task = null;
			model.notifyAppUpdated(app, model.getAppWatchers(task.appPkg));
		}
	}

	/**
	 * Expects the single row written by doStartDownload or doStartInject. Any other count is only
	 * logged.
	 */
	static void doUpdateTaskStatus(X8DataModel model, AppTaskModel task) {
		int rowCount = model.database.getWritableDatabase().update("app_task_list", toContentValues(task),
				"task_id=" + task.taskId, null);
		if (rowCount != 1) {
			Log.e("X8DataModel", "[doUpdateTaskStatus] expect 1 row affected, but affected " + rowCount);
		}
	}

	public ServerApi getServerApi() {
		return serverApi;
	}

	public DownloadManager getDownloader() {
		return downloader;
	}

	/**
	 * Any exception during the scan returns the tasks collected so far instead of failing the
	 * caller.
	 */
	public List getInjectTasks() {
		List result = new ArrayList();
		try {
			for (int i = 0; i < taskMap.size(); i++) {
				AppTaskModel task = (AppTaskModel) taskMap.valueAt(i);
				if (task.type == AppTaskModel.TASK_TYPE_INJECT) {
					result.add(task);
				}
			}
		} catch (Throwable e) {
		}
		return result;
	}

	public void requestRefresh() {
		workerHandler.sendEmptyMessage(MSG_REFRESH);
	}

	/**
	 * Returns null when no task has this id or when the scan throws.
	 */
	public AppTaskModel findTaskById(int taskId) {
		try {
			for (int i=0; i<taskMap.size(); i++) {
				AppTaskModel task = (AppTaskModel) taskMap.valueAt(i);
				if (task.taskId == taskId) {
					return task;
				}
			}
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Returns the first task for the package. packageName must be non-null.
	 */
	private static AppTaskModel findTaskByPackage(String packageName, List tasks) {
		for (Iterator iter = tasks.iterator(); iter.hasNext();) {
			AppTaskModel task = (AppTaskModel) iter.next();
			if (packageName.equals(task.appPkg)) {
				return task;
			}
		}
		return null;
	}
	private static AppTaskModel findTaskByPackage(String packageName, SparseArray tasks) {
		for (int i=0; i<tasks.size(); i++) {
			AppTaskModel task = (AppTaskModel) tasks.valueAt(i);
			if (packageName.equals(task.appPkg)) {
				return task;
			}
		}
		return null;
	}

	public void requestBlacklistEntry(String packageName, String versionName) {
		Message msg = workerHandler.obtainMessage(MSG_ADD_BLACKLIST_ENTRY);
		msg.obj = new String[] { packageName, versionName };
		msg.sendToTarget();
	}

	public void requestReport(String packageName, String versionName, String signature, String reason) {
		Message msg = workerHandler.obtainMessage(MSG_REPORT);
		msg.obj = new String[] { packageName, versionName, signature, reason };
		msg.sendToTarget();
	}

	public void requestFilterRefresh() {
		workerHandler.sendEmptyMessage(MSG_UPDATE_GAME_FILTER);
	}

	/**
	 * Distinct package names that own at least one launcher activity.
	 */
	private List getLauncherPackages() {
		List result = new ArrayList();
		PackageManager pm = appContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> launcherList = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo info : launcherList) {
			String packageName = info.activityInfo.applicationInfo.packageName;
			if (!result.contains(packageName)) {
				result.add(packageName);
			}
		}
		return result;
	}
	/**
	 * Keeps only enabled, non-system apps other than this one that have a launcher entry.
	 * GET_SIGNATURES fills packInfo.signatures before it is handed to AppUtils.isTrustedPackage. Any
	 * failure returns the apps collected so far.
	 */
	final List loadInstalledApps() {
		List result = new ArrayList();
		try {
			List launcherPackages = getLauncherPackages();
			PackageManager pm = appContext.getPackageManager();
			List installPacks = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
			if (installPacks == null || installPacks.isEmpty()) {
				return result;
			}
			for (int i=0; i<installPacks.size(); i++) {
				PackageInfo packInfo = (PackageInfo) installPacks.get(i);
				if ((!packInfo.applicationInfo.enabled) 
						|| ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
						|| packInfo.packageName.equals(appContext.getPackageName())) 
				{
					continue;
				} 
				if (!launcherPackages.contains(packInfo.packageName)) {
					continue;
				}
				AppDataModel app = AppDataModel.create();
				app.name = packInfo.applicationInfo.loadLabel(pm).toString();
				app.iconUrl = null;
				app.size = new File(packInfo.applicationInfo.sourceDir).length();
				app.packageName = packInfo.packageName;
				app.filterStatus = 0;
				app.installed = true;
				app.isX8Version = AppUtils.isTrustedPackage(packInfo);
				app.serverInfo = null;
				app.task = null;
				result.add(app);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads every stored task. A read failure returns the rows read so far, and the cursor is
	 * always closed.
	 */
	final List loadTaskRecords() {
		List result = new ArrayList();
		Cursor cursor = null;
		try {
			cursor = database.getReadableDatabase().rawQuery(
					"SELECT * FROM app_task_list", 
					null
					);
			while (cursor.moveToNext()) {
				AppTaskModel task = new AppTaskModel();
				task.type = cursor.getInt(cursor.getColumnIndex("task_type"));
				task.appName = cursor.getString(cursor.getColumnIndex("app_name"));
				task.appIcon = cursor.getString(cursor.getColumnIndex("app_icon"));
				task.appSize = cursor.getLong(cursor.getColumnIndex("app_size"));
				task.appPkg = cursor.getString(cursor.getColumnIndex("app_pkg"));
				task.appUrl = cursor.getString(cursor.getColumnIndex("app_url"));
				task.appPath = cursor.getString(cursor.getColumnIndex("app_path"));
				task.taskId = cursor.getInt(cursor.getColumnIndex("task_id"));
				task.status = cursor.getInt(cursor.getColumnIndex("status"));
				task.progress = cursor.getInt(cursor.getColumnIndex("progress"));
				task.errorCode = cursor.getInt(cursor.getColumnIndex("error"));
				byte[] serializedException = cursor.getBlob(cursor.getColumnIndex("ex"));
				if (serializedException != null) {
					task.exception = (Throwable) AppUtils.deserialize(serializedException);
				}
				// tasks that were in progress when the process ended cannot resume as they were
				if (task.status == 1 || task.status == 2) {
					task.status = 3;
				} else if (task.status == 6 || task.status == 7 || task.status == 8) {
					task.status = 0;
				}
				result.add(task);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			AppUtils.closeQuietly(cursor);
		}
		return result;
	}
	public void requestSyncPendingUserBlack() {
		workerHandler.sendEmptyMessage(MSG_SYNC_PENDING_USER_BLACK);
	}
	/**
	 * Returns null when the file is missing or cannot be read or parsed, so loadData moves on to
	 * the bundled default. Keys absent from the JSON yield null arrays.
	 */
	final GamesFilter loadFilterFromFile() {
		try {
			File file = appContext.getFileStreamPath("filter");
			if (!file.exists()) {
				Log.d("X8DataModel", "[loadGameFilterFromLocal] no filter");
			} else {
				byte[] data = AppUtils.readFileBytes(file.getAbsolutePath());
				String filterJson = new String(data);
				JSONObject filterObj = new JSONObject(filterJson);
				JSONArray whiteNames = filterObj.optJSONArray("white_name_list");
				JSONArray whitePkgs = filterObj.optJSONArray("white_pkg_list");
				JSONArray blackNames = filterObj.optJSONArray("black_name_list");
				JSONArray blackPkgs = filterObj.optJSONArray("black_pkg_list");
				JSONArray supportNames = filterObj.optJSONArray("support_name_list");
				JSONArray supportPkgs = filterObj.optJSONArray("support_pkg_list");
				JSONArray unsupportNames = filterObj.optJSONArray("unsupport_name_list");
				JSONArray unSupportPkgs = filterObj.optJSONArray("unsupport_pkg_list");
				GamesFilter filter = new GamesFilter();
				AppUtils.jsonArrayToList(whiteNames, filter.whiteNames);
				AppUtils.jsonArrayToList(whitePkgs, filter.whitePkgs);
				AppUtils.jsonArrayToList(blackNames, filter.blackNames);
				AppUtils.jsonArrayToList(blackPkgs, filter.blackPkgs);
				AppUtils.jsonArrayToList(supportNames, filter.supportNames);
				AppUtils.jsonArrayToList(supportPkgs, filter.supportPkgs);
				AppUtils.jsonArrayToList(unsupportNames, filter.unsupportNames);
				AppUtils.jsonArrayToList(unSupportPkgs, filter.unsupportPkgs);
				return filter;
			}
		} catch (IOException e) {
			Log.w("X8DataModel", "Got exception parsing game filter.", e);
		} catch (JSONException e) {
			Log.w("X8DataModel", "Got exception parsing game filter.", e);
		}
		return null;
	}
	
	/**
	 * Parses the bundled asset with the same parser as server filters. Returns null on failure.
	 */
	final GamesFilter loadDefaultFilter() {
		try {
			byte[] data = AppUtils.readAllBytes(appContext.getAssets().open("default_filter"));
			return ServerApi.parseGamesFilter(new String(data));
		} catch (IOException e) {
			Log.w("X8DataModel", "Got exception parsing game filter.", e);
		} catch (JSONException e) {
			Log.w("X8DataModel", "Got exception parsing game filter.", e);
		}
		return null;
	}

	
	/**
	 * A pattern without "*" must equal the value exactly. "*" matches any run of characters, and
	 * the whole value must match; for example, "Game*" matches "Game Two". Other regex characters
	 * in the pattern keep their regex meaning.
	 */
	private static boolean matchesPattern(String patternStr, String value) {
		if (!patternStr.contains("*")) {
			return patternStr.equals(value);
		}
		String regex = patternStr.replace("*", ".*");
		Pattern pattern = Pattern.compile(regex);
		return pattern.matcher(value).matches();
	}
	/**
	 * Same as matchesPattern, but dots are literal. Example: "com.foo.*" becomes "com\.foo\..*",
	 * which matches "com.foo.bar" but not "comxfoo.bar".
	 */
	private static boolean matchesEscapedPattern(String patternStr, String value) {
		if (!patternStr.contains("*")) {
			return patternStr.equals(value);
		}
		String regex = patternStr.replace(".", "\\.").replace("*", ".*");
		Pattern pattern = Pattern.compile(regex);
		return pattern.matcher(value).matches();
	}
	/**
	 * The first match wins, in this order: support names, unsupport names, support packages,
	 * unsupport packages. An app matching both a support name and an unsupport package gets 1.
	 * With no match the result is 0; a null filter leaves the status unchanged.
	 */
	private static void applyFilterResult(GamesFilter filter, AppDataModel app) {
		if (filter == null) {
			return;
		}
		for (String p : filter.supportNames) {
			if (!TextUtils.isEmpty(app.name) 
					&& matchesPattern(p, app.name)) {
				app.filterStatus = 1;
				return;
			}
		}
		for (String p : filter.unsupportNames) {
			if (!TextUtils.isEmpty(app.name) 
					&& matchesPattern(p, app.name)) {
				app.filterStatus = -1;
				return;
			}
		}
		for (String p : filter.supportPkgs) {
			if (!TextUtils.isEmpty(app.packageName) 
					&& matchesEscapedPattern(p, app.packageName)) {
				app.filterStatus = 1;
				return;
			}
		}
		for (String p : filter.unsupportPkgs) {
			if (!TextUtils.isEmpty(app.packageName) 
					&& matchesEscapedPattern(p, app.packageName)) {
				app.filterStatus = -1;
				return;
			}
		}
		app.filterStatus = 0;
	}
	/**
	 * True when the name or package matches a black pattern. An empty name or package never
	 * matches.
	 */
	private static boolean isBlockedByFilter(AppDataModel app, GamesFilter filter) {
		if (filter == null) {
			return false;
		}
		for (String p : filter.blackNames) {
			if (!TextUtils.isEmpty(app.name) 
					&& matchesPattern(p, app.name)) {
				return true;
			}
		}
		for (String p : filter.blackPkgs) {
			if (!TextUtils.isEmpty(app.packageName) 
					&& matchesEscapedPattern(p, app.packageName)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * True when the name or package matches a white pattern. An empty name or package never
	 * matches.
	 */
	private static boolean isWhitelistedByFilter(AppDataModel app, GamesFilter filter) {
		if (filter == null) {
			return false;
		}
		for (String p : filter.whiteNames) {
			if (!TextUtils.isEmpty(app.name) 
					&& matchesPattern(p, app.name)) {
				return true;
			}
		}
		for (String p : filter.whitePkgs) {
			if (!TextUtils.isEmpty(app.packageName) 
					&& matchesEscapedPattern(p, app.packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Precedence: user blacklist, then filter blacklist, then whitelist. Whitelisted apps come
	 * first, sorted by name, followed by the rest sorted by AppRankComparator.
	 */
	private List filterAppList(List apps, GamesFilter filter, List userBlacklist) {
		List verifiedList = new ArrayList();
		List normalList = new ArrayList();
		for (Iterator iter = apps.iterator(); iter.hasNext();) {
			AppDataModel app = (AppDataModel) iter.next();
			if (userBlacklist.contains(app.packageName)) {
				Log.d("X8DataModel", "[filterAppList] blocked by user black: "
						+ app.name + ", " + app.packageName);
			} else if (isBlockedByFilter(app, filter)) {
				Log.d("X8DataModel", "[filterAppList] blocked by filter: "
						+ app.name + ", " + app.packageName);
			} else if (isWhitelistedByFilter(app, filter)) {
				Log.d("X8DataModel", "[filterAppList] verified by filter: "
						+ app.name + ", " + app.packageName);
				verifiedList.add(app);
			} else {
				normalList.add(app);
			}
		}
		Collections.sort(verifiedList, new AppNameComparator(this));
		Collections.sort(normalList, new AppRankComparator(this));
		verifiedList.addAll(normalList);
		return verifiedList;
	}
	/**
	 * Searches visibleApps, then loadedApps, then allApps, and returns the first hit. Any
	 * exception during the search returns null.
	 */
	public AppDataModel findAppByPackage(String packageName) {
		try {
			for (Iterator iter = visibleApps.iterator(); iter.hasNext();) {
				AppDataModel app = (AppDataModel) iter.next();
				if (app.packageName.equals(packageName)) {
					return app;
				}
			}
			for (Iterator iter = loadedApps.iterator(); iter.hasNext();) {
				AppDataModel app = (AppDataModel) iter.next();
				if (app.packageName.equals(packageName)) {
					return app;
				}
			}
			for (Iterator iter = allApps.iterator(); iter.hasNext();) {
				AppDataModel app = (AppDataModel) iter.next();
				if (app.packageName.equals(packageName)) {
					return app;
				}
			}
		} catch (Throwable e) {
		}
		return null;
	}

	public void registerAppListener(TaskListListener listener) {
		Message msg = workerHandler.obtainMessage(MSG_REGISTER_APP_LIST_LISTENER);
		msg.obj = listener;
		msg.sendToTarget();
	}

	public void unregisterAppListener(TaskListListener listener) {
		Message msg = workerHandler.obtainMessage(MSG_UNREGISTER_APP_LIST_LISTENER);
		msg.obj = listener;
		msg.sendToTarget();
	}

	public void requestAppWatch(String packageName, AppDataListener listener) {
		Message msg = workerHandler.obtainMessage(MSG_REGISTER_APP_DETAIL_WATCHER);
		msg.obj = new Object[] { packageName, listener };
		msg.sendToTarget();
	}


	public void cancelAppWatch(String packageName, AppDataListener listener) {
		Message msg = workerHandler.obtainMessage(MSG_UNREGISTER_APP_DETAIL_WATCHER);
		msg.obj = new Object[] { packageName, listener };
		msg.sendToTarget();
	}

	/**
	 * The list is copied so the listener sees this moment's contents, not later worker-thread
	 * changes.
	 */
	private void notifyAppList(int what, List apps, TaskListListener listener) {
		if (apps == null || listener == null) {
			return;
		}
		final List publicApps = new ArrayList(apps);
		mainHandler.post(new TaskListLoadedRunnable(this, listener, what, publicApps));
	}
	private void notifyAppLists(int what, List apps, List listeners) {
		if (apps == null || listeners == null) {
			return;
		}
		final List publicApps = new ArrayList(apps);
		final List listenerCopy = new ArrayList(listeners);
		mainHandler.post(new TaskListsLoadedRunnable(this, listenerCopy, what, publicApps));
	}
	private void notifyAppChanged(AppDataModel app, List listeners) {
		if (app == null || listeners == null) {
			return;
		}
		mainHandler.post(new AppUpdateNotifyRunnable(this, listeners, app));
	}
	private void notifyAppUpdated(AppDataModel app, List listeners) {
		if (app == null || listeners == null) {
			return;
		}
		mainHandler.post(new AppAddedNotifyRunnable(this, listeners, app));
	}
	/**
	 * Returns a copy, or null when nobody watches the package.
	 */
	private ArrayList getAppWatchers(String packageName) {
		ArrayList result = (ArrayList) appWatchers.get(packageName);
		return result == null ? null : new ArrayList(result);
	}

	public void searchApps(int pageIndex, String keyword, ListLoadListener listener) {
		serverApi.searchApps(pageIndex, keyword, new ListResultForwarder(
				this, listener));
	}

	/**
	 * The permissions field marks a fully fetched detail. When the new record lacks it, the extra
	 * fields are copied into the incoming details before they replace serverInfo. The passed
	 * details object is modified.
	 */
	private AppDataModel toAppDataModel(ServerAppInfo details) {
		AppDataModel app = findAppByPackage(details.packageName);
		if (app == null) {
			app = AppDataModel.create();
			app.name = details.appName;
			app.iconUrl = details.iconUrl;
			app.size = details.size;
			app.packageName = details.packageName;
			app.task = findTaskByPackage(details.packageName, taskMap);
		}
		app.filterStatus = details.filterStatus;
		// keep the extra details already fetched when the new record lacks them
		if (app.serverInfo != null && app.serverInfo.permissions != null
				&& details.permissions == null) {
			details.screenshots = app.serverInfo.screenshots;
			details.developer = app.serverInfo.developer;
			details.permissions = app.serverInfo.permissions;
			details.tags = app.serverInfo.tags;
			details.releaseNotes = app.serverInfo.releaseNotes;
			details.extraS = app.serverInfo.extraS;
			details.extraT = app.serverInfo.extraT;
		}
		app.serverInfo = details;
		return app;
	}

	public void fetchServerList(int pageIndex, TaskListCallback callback) {
		serverApi.fetchLatestRelease(pageIndex, new IndexedListResultForwarder(
				this, callback));
	}

	public void fetchAppDetail(int appId, AppDetailListener listener) {
		serverApi.fetchAppDetail(appId, new ItemResultForwarder(
				this, listener));
	}
	
	public void registerTaskListener(ListCallback listener) {
		Message msg = workerHandler.obtainMessage(MSG_REGISTER_TASK_LIST_LISTENER);
		msg.obj = listener;
		msg.sendToTarget();
	}
	
	public void unregisterTaskListener(ListCallback listener) {
		Message msg = workerHandler.obtainMessage(MSG_UNREGISTER_TASK_LIST_LISTENER);
		msg.obj = listener;
		msg.sendToTarget();
	}
	
	private void notifyTaskList(SparseArray tasks, List listeners) {
		if (tasks == null || listeners == null) {
			return;
		}
		final List listenersCopy = new ArrayList(listeners);
		final List tasksCopy = new ArrayList();
		for (int i=0; i<tasks.size(); i++) {
			tasksCopy.add(tasks.valueAt(i));
		}
		mainHandler.post(new ListenersNotifyRunnable(this, listenersCopy, tasksCopy));
	}
	private void notifyTaskChanged(AppTaskModel task, List listeners) {
		if (task == null || listeners == null) {
			return;
		}
		mainHandler.post(new TaskAddedNotifyRunnable(this, listeners, task));
	}
	
	
	public void registerInjectListener(int taskId, AppTaskListener listener) {
		Message msg = workerHandler.obtainMessage(MSG_REGISTER_INJECT_LISTENER);
		msg.arg1 = taskId;
		msg.obj = listener;
		msg.sendToTarget();
	}

	public void unregisterInjectListener(int taskId, AppTaskListener listener) {
		Message msg = workerHandler.obtainMessage(MSG_UNREGISTER_INJECT_LISTENER);
		msg.arg1 = taskId;
		msg.obj = listener;
		msg.sendToTarget();
	}
	
	private ArrayList getInjectListeners(int taskId) {
		ArrayList result = (ArrayList) injectListeners.get(taskId);
		return result == null ? null : new ArrayList(result);
	}
	public void removeTask(AppTaskModel task) {
		Message msg = workerHandler.obtainMessage(MSG_REMOVE_TASK);
		msg.obj = task;
		msg.sendToTarget();
	}

	/**
	 * Reuses the app's task when it has one; a new task needs a server URL. The file goes to
	 * downloaded_apk under the external x8zs directory, named from the URL. The id is derived from
	 * URL and path, so the same URL maps to the same id.
	 */
	public void startDownload(AppDataModel data) {
		AppTaskModel task = data.task;
		if (task == null) {
			String url = data.serverInfo != null ? data.serverInfo.url : null;
			if (!TextUtils.isEmpty(url)) {
				File baseDir = new File(Environment.getExternalStorageDirectory(), "x8zs");
				File dir = new File(baseDir, "downloaded_apk");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String directory = dir.getAbsolutePath();
				String fileName = DownloadNames.getFileName(url);
				if (fileName == null) {
					throw new IllegalStateException("can't generate real path, the file name is null");
				} else if (directory == null) {
					throw new IllegalStateException("can't generate real path, the directory is null");
				}
				String path = String.format("%s%s%s", directory, File.separator, fileName);
				int id = DownloadNames.generateTaskId(url, path);
				task = new AppTaskModel();
				task.type = AppTaskModel.TASK_TYPE_DOWNLOAD;
				task.appName = data.name;
				task.appIcon = data.iconUrl;
				task.appSize = data.size;
				task.appPkg = data.packageName;
				task.appUrl = url;
				task.appPath = path;
				task.taskId = id;
			}
			// Assigned even when null, and a null task stops here with a log entry. An existing
			// inject task is refused.
			data.task = task;
			if (task == null) {
				Log.e("X8DataModel", "[startDownload] create task failed, no url");
				return;
			}
		} else if (task.type != AppTaskModel.TASK_TYPE_DOWNLOAD) {
			Log.e("X8DataModel", "[startDownload] expect download task, but got a inject task");
			return;
		}
		enqueueDownload(task);
	}
	
	public void enqueueDownload(AppTaskModel task) {
		Message msg = workerHandler.obtainMessage(MSG_ON_DOWNLOAD_ENQUEUED);
		msg.obj = task;
		msg.sendToTarget();
	}
	
	public void stopDownload(AppTaskModel task) {
		Message msg = workerHandler.obtainMessage(MSG_STOP_DOWNLOAD);
		msg.obj = task;
		msg.sendToTarget();
	}
	
	/**
	 * A new task targets filePath when set, otherwise the file from
	 * AppInjectManager.getInjectedApkFile. Its id is derived from package and path.
	 */
	public void startInject(AppDataModel data, boolean reinject) {
		AppTaskModel task = data.task;
		if (task == null) {
			File apkFile = null;
			if (!TextUtils.isEmpty(data.filePath)) {
				apkFile = new File(data.filePath);
			} else {
				apkFile = AppInjectManager.getInjectedApkFile(appContext,
						data.packageName);
			}
			if (apkFile != null) {
				String path = apkFile.getAbsolutePath();
				String url = data.serverInfo != null ? data.serverInfo.url : null;
				int id = DownloadNames.generateTaskId(data.packageName, path);
				task = new AppTaskModel();
				task.type = AppTaskModel.TASK_TYPE_INJECT;
				task.appName = data.name;
				task.appIcon = data.iconUrl;
				task.appSize = data.size;
				task.appPkg = data.packageName;
				task.appUrl = url;
				task.appPath = path;
				task.taskId = id;
			}
			data.task = task;
			if (task == null) {
				Log.e("X8DataModel", "[startInject] create task failed, app not found");
				return;
			}
		}
		startInject(task, reinject);
	}

	/**
	 * A download task is switched to the inject type and reset before handoff. The reinject flag
	 * travels in arg1 as 1 or 0.
	 */
	public void startInject(AppTaskModel task, boolean reinject) {
		if (task.type == AppTaskModel.TASK_TYPE_DOWNLOAD) {
			Log.d("X8DataModel", "[startInject] download to inject");
			task.type = AppTaskModel.TASK_TYPE_INJECT;
			task.status = 0;
			task.progress = 0;
			task.errorCode = 0;
			task.exception = null;
		}
		Message msg = workerHandler.obtainMessage(MSG_ON_INJECT_TASK_START);
		msg.arg1 = reinject ? 1 : 0;
		msg.obj = task;
		msg.sendToTarget();
	}

	/**
	 * Returns 0 when blocked, 1 when already visible and 2 when inserted. The insert position
	 * keeps whitelisted apps ahead of all others, the same order filterAppList produces.
	 */
	private int addAppIfNeeded(AppDataModel app) {
		if (blacklistedPackages.contains(app.packageName)) {
			Log.d("X8DataModel", "[addApp2FilteredListIfNeeded] blocked by user black: "
					+ app.name + ", " + app.packageName);
			return 0;
		} else if (isBlockedByFilter(app, gameFilter)) {
			Log.d("X8DataModel", "[addApp2FilteredListIfNeeded] blocked by filter: "
					+ app.name + ", " + app.packageName);
			return 0;
		} else if (visibleApps.contains(app)) {
			return 1;
		} else {
			int i = 0;
			if (isWhitelistedByFilter(app, gameFilter)) {
				for (Iterator iter = visibleApps.iterator(); iter.hasNext();) {
					AppDataModel visibleApp = (AppDataModel) iter.next();
					if (isWhitelistedByFilter(visibleApp, gameFilter)
							&& app.name.compareTo(visibleApp.name) >= 0) {
						i++;
					} else {
						break;
					}
				}
			} else {
				for (Iterator iter = visibleApps.iterator(); iter.hasNext();) {
					AppDataModel visibleApp = (AppDataModel) iter.next();
					if (!isWhitelistedByFilter(visibleApp, gameFilter)
							&& app.name.compareTo(visibleApp.name) < 0) {
						break;
					} else {
						i++;
					}
				}
			}
			visibleApps.add(i, app);
			return 2;
		}
	}

	/**
	 * versionCode defaults to 1. Any failure while fetching or parsing returns the defaults, plus
	 * whatever fields were set before the failure.
	 */
	public AppInfo fetchUpdateInfo(String packageName, String version, String certMd5) {
		AppInfo info = new AppInfo();
		info.versionCode = 1;
		String json = null;
		RuleInfo rule = new RuleInfo();
		rule.packageName = packageName;
		rule.versionName = version;
		rule.signature = certMd5;
		try {
			json = serverApi.fetchRunRule(AppUtils.getDeviceInfo(appContext),
					rule);
			JSONObject obj = new JSONObject(json);
			info.versionCode = obj.getInt("type");
			info.name = obj.getString("version");
			info.url = obj.getString("url");
			info.iconUrl = obj.getString("md5");
			info.packageName = obj.getString("sha1");
			info.md5 = obj.getString("sha256");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * An empty reply or "{}" leaves the defaults untouched. Any other failure also returns the
	 * partly filled info.
	 */
	public AppPackageInfo fetchInjectInfo(String packageName, String version, String certMd5) {
		AppPackageInfo info = new AppPackageInfo();
		info.versionCode = 1;
		String json = null;
		RuleInfo rule = new RuleInfo();
		rule.packageName = packageName;
		rule.versionName = version;
		rule.signature = certMd5;
		try {
			json = serverApi.fetchShellRuleV2(AppUtils.getDeviceInfo(appContext),
					rule);
			if (!TextUtils.isEmpty(json) && !json.equals("{}")) {
				JSONObject obj = new JSONObject(json);
				info.versionCode = obj.getInt("type");
				info.packageName = obj.getString("applicationName");
				info.appName = obj.getString("dexName");
				info.certMd5 = obj.getString("activityName");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * The ex column is omitted when serialization returns null. After the delete-then-insert the
	 * column takes its default, but an update leaves the stored value unchanged.
	 */
	static ContentValues toContentValues(AppTaskModel task) {
		ContentValues values = new ContentValues();
		values.put("task_type", task.type);
		values.put("app_name", task.appName);
		values.put("app_icon", task.appIcon);
		values.put("app_size", task.appSize);
		values.put("app_pkg", task.appPkg);
		values.put("app_url", task.appUrl);
		values.put("app_path", task.appPath);
		values.put("task_id", task.taskId);
		values.put("status", task.status);
		values.put("progress", task.progress);
		values.put("error", task.errorCode);
		byte[] serializedException = AppUtils.serialize(task.exception);
		if (serializedException != null) {
			values.put("ex", serializedException);
		}
		return values;
	}

	/**
	 * Sends the current list to this listener only, and only once loadData has finished.
	 */
	static void doRegisterAppListener(X8DataModel model, TaskListListener listener) {
		if (listener != null) {
			if (!model.appListeners.contains(listener)) {
				model.appListeners.add(listener);
			}
			if (model.loaded) {
				if (model.hasX8App) {
					model.notifyAppList(11, model.visibleApps, listener);
				} else {
					model.notifyAppList(0, model.visibleApps, listener);
				}
			}
		}
	}

	/**
	 * Watchers are kept per package. The new watcher gets the app at once when a model for it
	 * exists.
	 */
	static void doRegisterAppWatcher(X8DataModel model, String packageName, AppDataListener listener) {
		if (!TextUtils.isEmpty(packageName) && listener != null) {
			ArrayList listeners = (ArrayList) model.appWatchers.get(packageName);
			if (listeners == null) {
				listeners = new ArrayList();
				model.appWatchers.put(packageName, listeners);
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
			AppDataModel app = model.findAppByPackage(packageName);
			if (app != null) {
				model.mainHandler.post(new AppSingleNotifyRunnable(model, listener, app));
			}
		}
	}

	static void doUnregisterAppWatcher(X8DataModel model, String packageName, AppDataListener listener) {
		if (!TextUtils.isEmpty(packageName) && listener != null) {
			ArrayList listeners = (ArrayList) model.appWatchers.get(packageName);
			if (listeners != null) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Listeners can be registered before the task exists. The new listener is sent the task at
	 * once when it is already in taskMap.
	 */
	static void doRegisterInjectListener(X8DataModel model, int taskId, AppTaskListener listener) {
		if (listener != null) {
			ArrayList listeners = (ArrayList) model.injectListeners.get(taskId);
			if (listeners == null) {
				listeners = new ArrayList();
				model.injectListeners.put(taskId, listeners);
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
			AppTaskModel task = (AppTaskModel) model.taskMap.get(taskId);
			if (task != null) {
				model.mainHandler.post(new TaskNotifyRunnable(model, listener, task));
			}
		}
	}

	/**
	 * Handles both a new install and a replacement. The filter status is computed only for a new
	 * model, so a status set by server data survives a replace. Any failure, such as the package
	 * being gone again, is logged and dropped.
	 */
	static void handleAppAdded(X8DataModel model, String packageName) {
		try {
			boolean isNew = false;
			AppDataModel app = model.findAppByPackage(packageName);
			if (app == null) {
				app = AppDataModel.create();
				Log.d("X8DataModel", "[handleAppAdded] app add broadcast");
				isNew = true;
			} else {
				Log.d("X8DataModel", "[handleAppAdded] app replace broadcast");
			}
			PackageManager pm = model.appContext.getPackageManager();
			PackageInfo packInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			app.name = packInfo.applicationInfo.loadLabel(pm).toString();
			app.size = new File(packInfo.applicationInfo.sourceDir).length();
			app.packageName = packageName;
			app.installed = true;
			app.isX8Version = AppUtils.isTrustedPackage(packInfo);
			app.task = findTaskByPackage(packageName, model.taskMap);
			if (isNew) {
				applyFilterResult(model.gameFilter, app);
			}
			if (!model.allApps.contains(app)) {
				model.allApps.add(app);
			}
			int result = model.addAppIfNeeded(app);
			if (result == 2) {
				Log.d("X8DataModel", "[handleAppAdded] app added");
				ArrayList watchers = model.getAppWatchers(packageName);
				if (watchers != null) {
					model.mainHandler.post(new AppAddedNotifyRunnable(model, watchers, app));
				}
				model.notifyAppLists(0, model.visibleApps, model.appListeners);
			} else if (result == 1) {
				Log.d("X8DataModel", "[handleAppAdded] app changed");
				model.notifyAppUpdated(app, model.getAppWatchers(packageName));
			} else {
				Log.d("X8DataModel", "[handleAppAdded] app not changed");
			}
			// Once the installed build passes isX8Version, the task's file is deleted.
			if (app.isX8Version && app.task != null) {
				new File(app.task.appPath).delete();
			}
			String suffix = app.isX8Version ? "_\uff08X8\u7248 \uff09" : "_\uff08\u539f\u7248 \uff09";
			StatsReporter.getInstance().report(StatsReporter.EVENT_APP_INSTALLED, app.name + suffix);
		} catch (Throwable e) {
			Log.d("X8DataModel", "[handleAppAdded] ex: " + e.toString());
			e.printStackTrace();
		}
	}

	static void notifyTaskUpdated(X8DataModel model, AppTaskModel task, List listeners) {
		if (task != null && listeners != null) {
			model.mainHandler.post(new TaskChangedNotifyRunnable(model, listeners, task));
		}
	}
	
	private BroadcastReceiver packageReceiver = new PackageReceiver(this);


/**
 * Only name, iconUrl, size, packageName, filterStatus, installed, isX8Version and filePath cross a
 * Parcel. task and serverInfo are null after unparceling.
 */
public static class AppDataModel implements Parcelable {

	public static final Parcelable.Creator CREATOR = new AppDataModelCreator();

	public String packageName;
	public String name;
	public String iconUrl;
	public long size;
	public String filePath;

	public AppTaskModel task;
	public ServerAppInfo serverInfo;
	public boolean installed;
	public boolean isX8Version;

	/** 1 supported, -1 unsupported, 0 unknown */
	public int filterStatus;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each nullable string is preceded by a 1 or 0 presence flag. The write order must match the
	 * Parcel constructor exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (name == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(name);
		}
		if (iconUrl == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(iconUrl);
		}
		dest.writeLong(size);
		if (packageName == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(packageName);
		}
		dest.writeInt(filterStatus);
		dest.writeInt(installed ? 1 : 0);
		dest.writeInt(isX8Version ? 1 : 0);
		if (filePath == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(filePath);
		}
	}

	public AppDataModel(Parcel in) {
		if (in.readInt() == 1) {
			name = in.readString();
		}
		if (in.readInt() == 1) {
			iconUrl = in.readString();
		}
		size = in.readLong();
		if (in.readInt() == 1) {
			packageName = in.readString();
		}
		filterStatus = in.readInt();
		installed = in.readInt() == 1;
		isX8Version = in.readInt() == 1;
		if (in.readInt() == 1) {
			filePath = in.readString();
		}
	}

	public static AppDataModel create() {
		return new AppDataModel();
	}

	private AppDataModel() {
	}

}

/**
 * TASK_TYPE values are stored in the task_type column, so existing values must not change.
 */
public static class AppTaskModel implements Parcelable {
	
	public static final int TASK_TYPE_DOWNLOAD = 1;
	public static final int TASK_TYPE_INJECT = 2;

	public static final Parcelable.Creator CREATOR = new AppTaskModelCreator();

	public int type;
	public String appName;
	public String appIcon;
	public long appSize;
	public String appPkg;
	public String appUrl;
	public String appPath;
	public int taskId;
	public int status;
	public int progress;
	public int errorCode;
	/**
	 * The download speed in bytes per second; never written to a Parcel or the database.
	 */
	public int speed;
	public Throwable exception;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Nullable fields are preceded by a 1 or 0 presence flag. The exception is written with
	 * writeSerializable. The write order must match the Parcel constructor exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		if (appName == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appName);
		}
		if (appIcon == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appIcon);
		}
		dest.writeLong(appSize);
		if (appPkg == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appPkg);
		}
		if (appUrl == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appUrl);
		}
		if (appPath == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(appPath);
		}
		dest.writeInt(taskId);
		dest.writeInt(status);
		dest.writeInt(progress);
		dest.writeInt(errorCode);
		if (exception == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeSerializable(exception);
		}
	}
	
	public AppTaskModel(Parcel in) {
		type = in.readInt();
		if (in.readInt() == 1) {
			appName = in.readString();
		}
		if (in.readInt() == 1) {
			appIcon = in.readString();
		}
		appSize = in.readLong();
		if (in.readInt() == 1) {
			appPkg = in.readString();
		}
		if (in.readInt() == 1) {
			appUrl = in.readString();
		}
		if (in.readInt() == 1) {
			appPath = in.readString();
		}
		taskId = in.readInt();
		status = in.readInt();
		progress = in.readInt();
		errorCode = in.readInt();
		if (in.readInt() == 1) {
			exception = (Throwable) in.readSerializable();
		}
	}
	
	AppTaskModel() {
	}

}

}
