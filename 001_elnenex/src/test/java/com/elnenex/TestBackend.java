package com.elnenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.elnenex.model.AppInjectManager;
import com.elnenex.model.X8DataModel;
import com.elnenex.stub.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test set-up: the stub backend, started once per test JVM on a free loopback port with the
 * app pointed at it, a model for each test (the model is one per process and outlives a test), and
 * installed launcher apps.
 */
public final class TestBackend {

	private static BackendServer server;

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

	/**
	 * Starts the backend, lets the worker finish what earlier tests queued, and drops the model so
	 * that the next getInstance makes one for this test's application.
	 */
	public static void resetModel() throws Exception {
		start();
		runOnWorker(null);
		setStatic(X8DataModel.class, "instance", null);
		setStatic(AppInjectManager.class, "instance", null);
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Installs a package with a launcher activity, label, flags, Application class (may be null)
	 * and an APK of at least size bytes.
	 */
	public static PackageInfo install(String pkg, String label, int size, int flags, String className) {
		Context ctx = RuntimeEnvironment.getApplication();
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
}
