package com.elnenex.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;

import com.elnenex.TestBackend;
import com.elnenex.model.X8DataModel;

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
		TestBackend.resetModel();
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
}
