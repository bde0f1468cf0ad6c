package com.elnenex.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elnenex.TestBackend;
import com.elnenex.model.X8DataModel.AppDataModel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the model tests: a fresh model per test. */
final class ModelTestSupport {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits until the model's worker has run what earlier tests and the app's start queued, clears
	 * what those left in this test's files, and makes a new model for this test's context.
	 */
	static X8DataModel freshModel() throws Exception {
		TestBackend.resetModel();
		Context ctx = context();
		ctx.deleteFile("filter");
		ctx.getSharedPreferences("x8zs_user_black_pref", 0).edit().clear().commit();
		return X8DataModel.getInstance(ctx);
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
