/*
 * Checks that ShareTextBuilder's text follows the number of stored inject tasks: one and two tasks
 * use their own string resources with the names filled in, none uses a plain resource, and three
 * gives a counted sentence. Task rows are written straight into the app_task_list table, and the
 * model is reloaded each time so it reads them as it does at start.
 */
package com.elnenex.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elnenex.TestSupport;
import com.elnenex.model.X8DataModel.AppTaskModel;
import com.elnenex.util.ShareTextBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The share text names the stored inject tasks. */
@RunWith(RobolectricTestRunner.class)
public class ShareTextTest {

	/**
	 * Inserts one task row through toContentValues, outside the model's own task calls, so the
	 * model sees it only after a reload; appPkg is built from the id, so each task has its own
	 * package.
	 */
	private static void store(X8DataModel model, int id, int type, String name) {
		AppTaskModel task = new AppTaskModel();
		task.taskId = id;
		task.type = type;
		task.appName = name;
		task.appPkg = "com.g." + id;
		model.database.getWritableDatabase().insert("app_task_list", null, X8DataModel.toContentValues(task));
	}

	/** Loads the stored tasks again, as the app's start does. */
	private static void reload(X8DataModel model) throws Exception {
		model.requestRefresh();
		TestSupport.runOnWorker(null);
	}

	@Test
	public void shareTextFollowsInjectTaskCount() throws Exception {
		X8DataModel model = TestSupport.freshModel();
		Context ctx = TestSupport.context();
		reload(model);
		assertEquals(ctx.getString(com.elnenex.R.string.share_content0), ShareTextBuilder.buildShareContent(ctx));
		store(model, 1, AppTaskModel.TASK_TYPE_INJECT, "One");
		// The download task is stored alongside the inject task but is not named in the text.
		store(model, 2, AppTaskModel.TASK_TYPE_DOWNLOAD, "Fetched");
		reload(model);
		assertEquals(ctx.getString(com.elnenex.R.string.share_content1, "One"), ShareTextBuilder.buildShareContent(ctx));
		store(model, 3, AppTaskModel.TASK_TYPE_INJECT, "Three");
		reload(model);
		assertEquals(ctx.getString(com.elnenex.R.string.share_content2, "One", "Three"), ShareTextBuilder.buildShareContent(ctx));
		store(model, 4, AppTaskModel.TASK_TYPE_INJECT, "Four");
		reload(model);
		// With three inject tasks the text gives the count and all three names in the order they
		// were stored.
		assertEquals("I'm speeding up 3 games with X8 Speeder, among them One, Three and Four. Try it!",
				ShareTextBuilder.buildShareContent(ctx));
	}
}
