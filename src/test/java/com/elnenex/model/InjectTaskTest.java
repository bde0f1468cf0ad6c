/*
 * Checks inject tasks in X8DataModel: a full inject of an installed game, an unreadable APK, and
 * how engine events map to task status, progress and error code. lastBroadcast and storedStatus
 * are shared with DownloadTaskTest to read the app's broadcasts and the app_task_list table.
 * TaskEvents keeps the last task an AppTaskListener heard about.
 */
package com.elnenex.model;

import static com.elnenex.TestSupport.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.elnenex.TestSupport;
import com.elnenex.apkbuilder.ApkBuilder;
import com.elnenex.download.DownloadNames;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.model.X8DataModel.AppTaskModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inject tasks through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InjectTaskTest {

	private X8DataModel model;
	private Application app;

	@Before
	public void setUp() throws Exception {
		model = TestSupport.freshModel();
		app = (Application) TestSupport.context();
	}

	/** The last broadcast of this action the app sent, or null. */
	static Intent lastBroadcast(String action) {
		// Searched from the end so the newest matching broadcast wins.
		List<Intent> sent = shadowOf((Application) TestSupport.context()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/** The task's status as the table holds it, -1 when it has no row. */
	static int storedStatus(X8DataModel model, int taskId) {
		try (Cursor c = model.database.getReadableDatabase().rawQuery(
				"SELECT status FROM app_task_list WHERE task_id=?", new String[] { String.valueOf(taskId) })) {
			// A missing row reads as -1, which the removal checks rely on.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	@Test
	public void injectOfInstalledGameBuildsX8File() throws Exception {
		install("com.g.inj", "Inj", 5000, 0, null);
		model.requestRefresh();
		TestSupport.runOnWorker(null);
		AppDataModel game = model.findAppByPackage("com.g.inj");
		File out = AppInjectManager.getInjectedApkFile(app, "com.g.inj");
		// Inject task ids come from the package name and the output file's absolute path.
		int id = DownloadNames.generateTaskId("com.g.inj", out.getAbsolutePath());
		TaskEvents events = new TaskEvents();
		model.registerInjectListener(id, events);
		model.startInject(game, false);
		// Status 10 is the finished inject, awaited together with the completion broadcast.
		TestSupport.waitFor(() -> lastBroadcast("com.elnenex.inject_completed") != null && storedStatus(model, id) == 10);
		assertEquals(id, lastBroadcast("com.elnenex.inject_completed").getIntExtra("task_id", 0));
		AppTaskModel task = model.findTaskById(id);
		assertEquals(AppTaskModel.TASK_TYPE_INJECT, task.type);
		assertEquals(100, task.progress);
		assertEquals(out.getAbsolutePath(), task.appPath);
		// The output is a zip that carries ApkBuilder.MARKER and a classes.dex entry.
		try (ZipFile zip = new ZipFile(out)) {
			assertNotNull(zip.getEntry(ApkBuilder.MARKER));
			assertNotNull(zip.getEntry("classes.dex"));
		}
		// The installed game's APK is also copied out under x8zs/extracted_apk.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "x8zs/extracted_apk/com.g.inj.apk").isFile());
		TestSupport.waitFor(() -> events.last != null && events.last.status == 10);
	}

	@Test
	public void unreadableApkEndsInError9() throws Exception {
		// Plain text named .apk, so reading it as a zip fails.
		File bad = new File(app.getCacheDir(), "bad.apk");
		try (FileOutputStream fos = new FileOutputStream(bad)) {
			fos.write("not a zip".getBytes());
		}
		AppDataModel game = AppDataModel.create();
		game.packageName = "com.g.bad";
		game.name = "Bad";
		game.filePath = bad.getAbsolutePath();
		model.startInject(game, false);
		// Here the id is derived from the source APK's path.
		int id = DownloadNames.generateTaskId("com.g.bad", bad.getAbsolutePath());
		TestSupport.waitFor(() -> lastBroadcast("com.elnenex.inject_error") != null && storedStatus(model, id) == 9);
		// An unreadable APK ends in status 9 with error 12, both in the broadcast and on the task.
		assertEquals(12, lastBroadcast("com.elnenex.inject_error").getIntExtra("error", 0));
		assertEquals(12, model.findTaskById(id).errorCode);
	}

	@Test
	public void engineEventsMapToTaskStatuses() throws Exception {
		AppTaskModel task = new AppTaskModel();
		task.type = AppTaskModel.TASK_TYPE_INJECT;
		task.taskId = 77;
		// The task is put into taskMap directly through TestSupport.runOnWorker, so events for id
		// 77 find it.
		TestSupport.runOnWorker(() -> model.taskMap.put(77, task));
		// Each row is fed to onEvent as message id and progress: 1000 starts (6), 1 and 1001
		// report progress (7), 96 gives 8 and 100 finishes (10). Negative ids give 9 with their
		// error number, except -4, which finishes and clears the error; error rows pass progress
		// 0, yet the task keeps 100.
		int[][] steps = { // msgId, progress, status, progress after, error number
				{ 1000, 0, 6, 0, 0 }, { 1, 40, 7, 40, 0 }, { 1001, 60, 7, 60, 0 }, { 96, 95, 8, 95, 0 },
				{ 100, 100, 10, 100, 0 }, { -2, 0, 9, 100, 12 }, { -7, 0, 9, 100, 13 }, { -101, 0, 9, 100, 8 },
				{ -106, 0, 9, 100, 10 }, { -50, 0, 9, 100, 255 }, { -4, 0, 10, 100, 0 } };
		for (int[] s : steps) {
			model.apkBuilderListener.onEvent(77, s[1], s[0]);
			assertEquals("msg " + s[0], s[2], task.status);
			assertEquals("msg " + s[0], s[3], task.progress);
			assertEquals("msg " + s[0], s[4], task.errorCode);
		}
		// The newest inject_error broadcast carries -50's error 255.
		assertEquals(255, lastBroadcast("com.elnenex.inject_error").getIntExtra("error", 0));
	}

	/** The last task an AppTaskListener was told about. */
	static final class TaskEvents implements AppTaskListener {
		/**
		 * Volatile so polling waits on the test thread see the newest task.
		 */
		volatile AppTaskModel last;

		@Override
		public void onTaskAdded(AppTaskModel task) {
			last = task;
		}

		@Override
		public void onTaskUpdated(AppTaskModel task) {
			last = task;
		}

		@Override
		public void onTaskRemoved(AppTaskModel task) {
			last = null;
		}
	}
}
