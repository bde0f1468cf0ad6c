package com.elnenex.model;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.elnenex.TestBackend;
import com.elnenex.model.X8DataModel.AppDataModel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the model tests: a fresh model per test and installed apps under Robolectric. */
final class ModelTestSupport {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits until the model's worker has run what earlier tests and the app's start queued, clears
	 * what those left in this test's files, and makes a new model for this test's context.
	 */
	static X8DataModel freshModel() throws Exception {
		TestBackend.start();
		runOnWorker(null);
		Context ctx = context();
		ctx.deleteFile("filter");
		ctx.getSharedPreferences("x8zs_user_black_pref", 0).edit().clear().commit();
		setStatic(X8DataModel.class, "instance", null);
		setStatic(AppInjectManager.class, "instance", null);
		return X8DataModel.getInstance(ctx);
	}

	/** Runs r (may be null) on the model's worker thread after everything queued before it. */
	static void runOnWorker(final Runnable r) throws Exception {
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

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Installs a package with a launcher activity, label, size (bytes of its sourceDir) and flags. */
	static PackageInfo install(String pkg, String label, int size, int flags) throws Exception {
		Context ctx = context();
		File apk = new File(ctx.getCacheDir(), pkg + ".apk");
		writeApk(apk, size);
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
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
	static void writeApk(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			zos.setLevel(0);
			zos.putNextEntry(new ZipEntry("classes.dex"));
			zos.write(new byte[size]);
			zos.closeEntry();
		}
	}

	static void sendPackageBroadcast(String action, String pkg) {
		context().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
	}

	static List<String> packages(List apps) {
		List<String> result = new ArrayList<String>();
		for (Object app : apps) {
			result.add(((AppDataModel) app).packageName);
		}
		return result;
	}

	/** Keeps the last list and code a TaskListListener got. */
	static final class AppListRecorder implements TaskListListener {
		volatile List list;
		volatile int code = -1;

		@Override
		public void onListLoaded(int i, List l) {
			code = i;
			list = l;
		}
	}
}
