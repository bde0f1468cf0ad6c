package com.elnenex.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.elnenex.TestBackend;
import com.elnenex.model.AppInjectManager;
import com.elnenex.model.X8DataModel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Set-up shared by the screen tests: stub backend, a model for this test, enough storage. */
public final class UiTestSupport {

	/**
	 * Starts the stub backend, gives this test's context a fresh loading model (the model is one
	 * per process and outlives a test), reports plenty of free storage and makes this build the
	 * newest one unless a test says otherwise.
	 */
	public static X8DataModel setUp() throws Exception {
		TestBackend.start();
		Field f = X8DataModel.class.getDeclaredField("workerThread");
		f.setAccessible(true);
		final CountDownLatch idle = new CountDownLatch(1);
		new Handler(((HandlerThread) f.get(null)).getLooper()).post(idle::countDown);
		idle.await(20, TimeUnit.SECONDS);
		setStatic(X8DataModel.class, "instance", null);
		setStatic(AppInjectManager.class, "instance", null);
		Context ctx = RuntimeEnvironment.getApplication();
		X8DataModel model = X8DataModel.getInstance(ctx);
		model.requestRefresh();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		setVersionCode(1000);
		return model;
	}

	/** This build's versionCode as the update check reads it (the stub's newest is 200). */
	public static void setVersionCode(int code) {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = code;
	}

	/** Installs a launcher app (className names its Application class, may be null). Call before setUp. */
	public static void install(String pkg, String label, String className) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File apk = new File(ctx.getCacheDir(), pkg + ".apk");
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(new byte[1000]);
		}
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.className = className;
		pi.applicationInfo.sourceDir = apk.getAbsolutePath();
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, filter);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
