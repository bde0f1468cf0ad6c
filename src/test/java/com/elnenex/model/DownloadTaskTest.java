/*
 * Drives download tasks through X8DataModel against TestSupport's stub server and reads each
 * task's status straight from the app_task_list table with storedStatus. The statuses checked are
 * 1 started, 3 stopped, 5 complete and 4 failed, along with progress, broadcasts and listener
 * callbacks. The last test writes rows directly, drops the model singleton, and checks which
 * statuses a new model keeps and which it resets on load.
 */
package com.elnenex.model;

import static com.elnenex.TestSupport.install;
import static com.elnenex.model.InjectTaskTest.lastBroadcast;
import static com.elnenex.model.InjectTaskTest.storedStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.elnenex.TestSupport;
import com.elnenex.download.DownloadNames;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.model.X8DataModel.AppTaskModel;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Download tasks against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	private X8DataModel model;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh model and the test context as an Application.
		model = TestSupport.freshModel();
		app = (Application) TestSupport.context();
	}

	/**
	 * An app record known only by its package, name and server URL.
	 */
	private AppDataModel serverApp(String pkg, String url) {
		AppDataModel data = AppDataModel.create();
		data.packageName = pkg;
		data.name = "Game " + pkg;
		data.serverInfo = new ServerAppInfo();
		data.serverInfo.url = url;
		return data;
	}

	@Test
	public void downloadStartsPausesResumesCompletesAndIsRemoved() throws Exception {
		String url = TestSupport.serve("dragon-quest.apk", TestSupport.BIG) + "?slow=1";
		AppDataModel data = serverApp("com.example.dragon", url);
		model.startDownload(data);
		AppTaskModel task = data.task;
		File dir = new File(Environment.getExternalStorageDirectory(), "x8zs/downloaded_apk");
		// The destination takes the URL's file name, without the ?slow=1 query, under
		// x8zs/downloaded_apk in external storage.
		assertEquals(new File(dir, "dragon-quest.apk").getAbsolutePath(), task.appPath);
		// The task id is derived from the URL and the destination path.
		assertEquals(DownloadNames.generateTaskId(url, task.appPath), task.taskId);
		InjectTaskTest.TaskEvents events = new InjectTaskTest.TaskEvents();
		model.registerInjectListener(task.taskId, events);
		// the task has started (1) and is stored; the slow file is still on its way
		TestSupport.waitFor(() -> storedStatus(model, task.taskId) == 1);
		model.stopDownload(task);
		TestSupport.waitMoving(() -> storedStatus(model, task.taskId) == 3);
		assertEquals(3, task.status);
		// Stopped while the slow file was still arriving, so progress hasn't reached 100.
		assertTrue(task.progress < 100);

		// Queueing the same task again resumes it to completion.
		model.enqueueDownload(task);
		TestSupport.waitMoving(() -> storedStatus(model, task.taskId) == 5 && lastBroadcast("com.elnenex.download_completed") != null);
		assertEquals(100, task.progress);
		// The completion broadcast names the task by task_id.
		assertEquals(task.taskId, lastBroadcast("com.elnenex.download_completed").getIntExtra("task_id", 0));
		assertArrayEquals(TestSupport.BIG, Files.readAllBytes(new File(task.appPath).toPath()));
		TestSupport.waitFor(() -> events.last != null && events.last.status == 5);

		// Removing deletes the table row, the in-memory task and the downloaded file, and tells
		// listeners, which clears events.last.
		model.removeTask(task);
		TestSupport.runOnWorker(null);
		TestSupport.waitFor(() -> events.last == null);
		assertNull(model.findTaskById(task.taskId));
		assertEquals(-1, storedStatus(model, task.taskId));
		assertFalse(new File(task.appPath).exists());
	}

	@Test
	public void failedDownloadIsStatus4() throws Exception {
		AppDataModel data = serverApp("com.example.farm", TestSupport.serve("farm-town.apk", TestSupport.BIG) + "?slow=1");
		model.startDownload(data);
		int id = data.task.taskId;
		TestSupport.waitFor(() -> storedStatus(model, id) == 1);
		// the engine is paused first, so no progress report of it comes after the error
		model.stopDownload(data.task);
		TestSupport.waitMoving(() -> storedStatus(model, id) == 3);
		// what the engine reports once its retries are used up (the engine's own tests cover when)
		new DownloadStateCallback(model, id).onError(new UnknownHostException("no host"), 0);
		TestSupport.waitFor(() -> storedStatus(model, id) == 4);
		// An UnknownHostException maps to error code 2, which is also the error extra of the
		// download_error broadcast.
		assertEquals(2, data.task.errorCode);
		assertTrue(data.task.exception instanceof UnknownHostException);
		assertEquals(2, lastBroadcast("com.elnenex.download_error").getIntExtra("error", 0));
	}

	@Test
	public void newModelReloadsTasksWithRestartRules() throws Exception {
		install("com.g.p5", "Five", 100, 0, null);
		// Stored statuses paired with what a reloaded model shows: 1 to 3 come back as 3, 6 to 8
		// as 0, and 4, 5, 9 and 10 unchanged.
		int[] stored = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		int[] loaded = { 3, 3, 3, 4, 5, 0, 0, 0, 9, 10 };
		for (int status : stored) {
			AppTaskModel task = new AppTaskModel();
			// Statuses below 6 are download tasks, the rest inject tasks.
			task.type = status < 6 ? AppTaskModel.TASK_TYPE_DOWNLOAD : AppTaskModel.TASK_TYPE_INJECT;
			task.taskId = status;
			task.status = status;
			// A size above the int range, so it must be stored and read back as a long.
			task.appSize = 5000000000L;
			task.appPkg = "com.g.p" + status;
			task.exception = status == 4 ? new IOException("disk gone") : null;
			model.database.getWritableDatabase().insert("app_task_list", null, X8DataModel.toContentValues(task));
		}
		// Clearing the singleton makes getInstance build a new model that loads the rows just
		// written.
		TestSupport.setStatic(X8DataModel.class, "instance", null);
		X8DataModel reloaded = X8DataModel.getInstance(app);
		reloaded.requestRefresh();
		TestSupport.runOnWorker(null);
		for (int i = 0; i < stored.length; i++) {
			AppTaskModel task = reloaded.findTaskById(stored[i]);
			assertEquals("stored " + stored[i], loaded[i], task.status);
			assertEquals(5000000000L, task.appSize);
		}
		assertEquals("disk gone", reloaded.findTaskById(4).exception.getMessage());
		// The installed com.g.p5 is linked back to the task stored with id 5.
		assertEquals(5, reloaded.findAppByPackage("com.g.p5").task.taskId);
	}
}
