package com.elnenex.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.elnenex.TestBackend;
import com.elnenex.model.AppInjectManager;
import com.elnenex.model.X8DataModel;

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

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
