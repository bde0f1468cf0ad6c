package com.elnenex.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import com.elnenex.R;
import com.elnenex.TestBackend;
import com.elnenex.model.AppInjectManager;
import com.elnenex.model.X8DataModel;
import com.elnenex.widget.X8Dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up of the screen tests: a fresh data model per test, installed apps, dialogs. */
final class UiTestSupport {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the model's worker finish what earlier tests queued, then makes a model for this test. */
	static X8DataModel freshModel() throws Exception {
		TestBackend.start();
		onWorker();
		setStatic(X8DataModel.class, "instance", null);
		setStatic(AppInjectManager.class, "instance", null);
		return X8DataModel.getInstance(context());
	}

	/** Waits until the model's worker has run everything queued so far, then idles the main looper. */
	static void onWorker() throws Exception {
		Field f = X8DataModel.class.getDeclaredField("workerThread");
		f.setAccessible(true);
		CountDownLatch done = new CountDownLatch(1);
		new Handler(((HandlerThread) f.get(null)).getLooper()).post(done::countDown);
		if (!done.await(20, TimeUnit.SECONDS)) {
			throw new AssertionError("worker busy");
		}
		ShadowLooper.idleMainLooper();
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Installs a package with a launcher activity. */
	static PackageInfo install(String pkg, String label) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		File apk = new File(context().getCacheDir(), pkg + ".apk");
		writeApk(apk);
		pi.applicationInfo.sourceDir = apk.getAbsolutePath();
		shadowOf(context().getPackageManager()).installPackage(pi);
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(cn, filter);
		return pi;
	}

	/** A small zip file that stands for an APK. */
	static File writeApk(File file) {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			zos.putNextEntry(new ZipEntry("classes.dex"));
			zos.write(new byte[100]);
			zos.closeEntry();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}

	static X8Dialog dialog() {
		return (X8Dialog) ShadowDialog.getLatestDialog();
	}

	static String dialogTitle() {
		return ((android.widget.TextView) dialog().findViewById(R.id.title)).getText().toString();
	}

	static String text(View root, int id) {
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks the left or right button (R.id.left / R.id.right) of the latest dialog. */
	static void click(int buttonId) {
		dialog().findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String str(int id, Object... args) {
		return context().getString(id, args);
	}

	static final int LEFT = R.id.left;
	static final int RIGHT = R.id.right;
}
