package com.elnenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.TextView;

import com.elnenex.model.AppInjectManager;
import com.elnenex.model.TaskListListener;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.stub.BackendServer;
import com.elnenex.widget.X8Dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The tests' one set-up helper: the stub backend, started once per test JVM on a free loopback port
 * with the app pointed at it, a model for each test (the model is one per process and outlives a
 * test), installed launcher apps, files served slowly, and the dialogs and texts of the screens.
 */
public final class TestSupport {

	/** 3 MB of random bytes: served with "?slow=1" they take seconds, so a test can pause half-way. */
	public static final byte[] BIG = new byte[3_000_000];
	static {
		new Random(7).nextBytes(BIG);
	}

	public static final int LEFT = R.id.left;
	public static final int RIGHT = R.id.right;

	private static BackendServer server;
	private static File servedFiles;
	private static String servedBase;

	public static synchronized String start() throws Exception {
		if (server == null) {
			server = BackendServer.start(0, new File("stubs/data"));
		}
		String url = "http://localhost:" + server.port();
		System.setProperty("elnenex.server", url);
		return url;
	}

	/** Points the app at a loopback port where nothing listens. */
	public static void down() {
		System.setProperty("elnenex.server", "http://localhost:1");
	}

	/**
	 * Writes data (unless null) as files/name of a temporary folder that a stub server of its own
	 * serves, and returns the file's URL.
	 */
	public static synchronized String serve(String name, byte[] data) throws IOException {
		if (servedBase == null) {
			File dir = Files.createTempDirectory("served").toFile();
			servedFiles = new File(dir, "files");
			servedFiles.mkdirs();
			servedBase = "http://localhost:" + BackendServer.start(0, dir).port() + "/files/";
		}
		if (data != null) {
			Files.write(new File(servedFiles, name).toPath(), data);
		}
		return servedBase + name;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the backend, lets the worker finish what earlier tests queued, clears what those left
	 * in this test's files, reports plenty of free storage, makes this build the newest one and
	 * makes a new model for this test's context.
	 */
	public static X8DataModel freshModel() throws Exception {
		start();
		runOnWorker(null);
		setStatic(X8DataModel.class, "instance", null);
		setStatic(AppInjectManager.class, "instance", null);
		Context ctx = context();
		ctx.deleteFile("filter");
		ctx.getSharedPreferences("x8zs_user_black_pref", 0).edit().clear().commit();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		setVersionCode(1000);
		return X8DataModel.getInstance(ctx);
	}

	/** A fresh model that has done what X8Application does at start. */
	public static X8DataModel startedModel() throws Exception {
		X8DataModel model = freshModel();
		model.requestRefresh();
		model.requestFilterRefresh();
		model.requestSyncPendingUserBlack();
		onWorker();
		return model;
	}

	/**
	 * Drops this test's model so that the next test's app start does not load into it while rows
	 * of this test still watch it.
	 */
	public static void dropModel() throws Exception {
		runOnWorker(null);
		setStatic(X8DataModel.class, "instance", null);
	}

	/** This build's versionCode as the update check reads it (the stub's newest is 200). */
	public static void setVersionCode(int code) {
		Context ctx = context();
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = code;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/**
	 * Like waitFor, but moves the emulated clock too: the download engine paces its progress
	 * reports and retries by it.
	 */
	public static void waitMoving(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 2000) {
				throw new AssertionError("timed out");
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** Runs r (may be null) on the model's worker thread after everything queued before it. */
	public static void runOnWorker(final Runnable r) throws Exception {
		Field f = X8DataModel.class.getDeclaredField("workerThread");
		f.setAccessible(true);
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(((HandlerThread) f.get(null)).getLooper()).post(() -> {
			if (r != null) {
				r.run();
			}
			done.countDown();
		});
		if (!done.await(20, TimeUnit.SECONDS)) {
			throw new AssertionError("worker busy");
		}
	}

	/** Waits until the model's worker has run everything queued so far, then idles the main looper. */
	public static void onWorker() throws Exception {
		runOnWorker(null);
		ShadowLooper.idleMainLooper();
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The catalogue app with this id as the model holds it once its detail has loaded. */
	public static AppDataModel catalogueApp(X8DataModel model, int id, String pkg) throws Exception {
		model.fetchAppDetail(id, (error, detail) -> { });
		waitFor(() -> model.findAppByPackage(pkg) != null);
		return model.findAppByPackage(pkg);
	}

	/**
	 * Installs a package with a launcher activity, label, flags, Application class (may be null)
	 * and an APK of at least size bytes.
	 */
	public static PackageInfo install(String pkg, String label, int size, int flags, String className) {
		Context ctx = context();
		File apk = writeApk(new File(ctx.getCacheDir(), pkg + ".apk"), size);
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.className = className;
		pi.applicationInfo.sourceDir = apk.getAbsolutePath();
		pi.applicationInfo.flags = flags;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, filter);
		return pi;
	}

	/** A zip file with one entry, padded so the file is at least size bytes. */
	public static File writeApk(File file, int size) {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			zos.setLevel(0);
			zos.putNextEntry(new ZipEntry("classes.dex"));
			zos.write(new byte[size]);
			zos.closeEntry();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}

	public static void sendPackageBroadcast(String action, String pkg) {
		context().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
	}

	/**
	 * What the model holds, once its worker has run what is queued, in a listener list
	 * (appListeners, taskListeners) or, given a package, in appWatchers.
	 */
	public static List<?> listeners(X8DataModel model, String field, String pkg) throws Exception {
		runOnWorker(null);
		Field f = X8DataModel.class.getDeclaredField(field);
		f.setAccessible(true);
		Object held = pkg == null ? f.get(model) : ((Map<?, ?>) f.get(model)).get(pkg);
		return held == null ? new ArrayList<Object>() : (List<?>) held;
	}

	public static List<String> packages(List apps) {
		List<String> result = new ArrayList<String>();
		for (Object app : apps) {
			result.add(((AppDataModel) app).packageName);
		}
		return result;
	}

	/** Keeps the last list and code a TaskListListener got. */
	public static final class AppListRecorder implements TaskListListener {
		public volatile List list;
		public volatile int code = -1;

		@Override
		public void onListLoaded(int i, List l) {
			code = i;
			list = l;
		}
	}

	public static X8Dialog dialog() {
		return (X8Dialog) ShadowDialog.getLatestDialog();
	}

	public static String dialogTitle() {
		return ((TextView) dialog().findViewById(R.id.title)).getText().toString();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks the left or right button (LEFT / RIGHT) of the latest dialog. */
	public static void click(int buttonId) {
		dialog().findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static String str(int id, Object... args) {
		return context().getString(id, args);
	}
}
