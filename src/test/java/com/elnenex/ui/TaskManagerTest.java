/*
 * Drives the task manager screen through four cases: the download task list fed by the model's
 * startDownload and stopDownload, a single task row rebound to a new task, listener registration
 * over the activity lifecycle, and the backups tab that lists extracted APK files. The helpers
 * open the activity on a given tab through the index extra, find that tab's fragment and ListView,
 * and lay the list out at a fixed size so its rows exist as children. Delete dialogs follow one
 * pattern in every test: LEFT cancels and leaves the item, RIGHT confirms and removes it.
 */
package com.elnenex.ui;

import static com.elnenex.TestSupport.LEFT;
import static com.elnenex.TestSupport.RIGHT;
import static com.elnenex.TestSupport.click;
import static com.elnenex.TestSupport.str;
import static com.elnenex.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.model.X8DataModel.AppTaskModel;
import com.elnenex.ui.task.BackupFragment;
import com.elnenex.ui.task.TaskFragment;
import com.elnenex.ui.task.TaskManagerActivity;
import com.elnenex.ui.view.TaskItemView;
import com.elnenex.util.AppUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The task manager's task rows and backups. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

	private X8DataModel model;

	@Before
	public void setUp() throws Exception {
		model = TestSupport.startedModel();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.dropModel();
	}

	/**
	 * Index 0 shows TaskFragment and index 1 BackupFragment, as the tests below rely on; visible()
	 * attaches the window so the lists can lay out.
	 */
	private static TaskManagerActivity open(int index) {
		Intent intent = new Intent(TestSupport.context(), TaskManagerActivity.class).putExtra("index", index);
		return Robolectric.buildActivity(TaskManagerActivity.class, intent).setup().visible().get();
	}

	/**
	 * Returns the ListView of the first attached fragment of the given type, and fails the test if
	 * none is shown.
	 */
	private static ListView list(TaskManagerActivity a, Class<? extends Fragment> page) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return f.getView().findViewById(R.id.list);
			}
		}
		throw new AssertionError(page + " not shown");
	}

	/**
	 * ListView creates child views only during layout, so every lookup measures and lays it out at
	 * 1080x1920 first. getChildAt counts from the first visible row, so position matches the
	 * adapter index only while the list stays at its top.
	 */
	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.getChildAt(position);
	}

	/** The row of the app with this name. */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(text(row(list, i), R.id.name))) {
				return row(list, i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void taskRowsShowLiveStatusAndAreDeletedAfterConfirm() throws Exception {
		AppDataModel done = TestSupport.catalogueApp(model, 1, "com.example.skyrunner");
		AppDataModel app = TestSupport.catalogueApp(model, 6, "com.example.speedkart");
		// Points the second app at a file served by the test helper, so its download can be
		// watched while it is in progress.
		app.serverInfo.url = TestSupport.serve("speed-kart.apk", TestSupport.BIG) + "?slow=1";
		TaskManagerActivity a = open(0);
		ListView list = list(a, TaskFragment.class);
		model.startDownload(done);
		model.startDownload(app);
		AppTaskModel task = app.task;
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		View row = row(list, "Speed Kart");
		// The predicate formats the expected status from the task's own progress and speed at that
		// moment, so it passes only when the row text matches the live values; for example,
		// progress 40 renders downloading_status with 40 and the formatted speed.
		TestSupport.waitMoving(() -> task.progress > 0 && str(R.string.downloading_status, task.progress,
				AppUtils.formatSize(task.speed)).equals(text(row, R.id.status)));
		assertEquals(task.progress, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
		// Stopping this task must switch only its row to the paused text, while the other download
		// finishes and shows the complete text with a full bar.
		model.stopDownload(task);
		TestSupport.waitMoving(() -> str(R.string.download_pause_status).equals(text(row, R.id.status)));
		TestSupport.waitMoving(() -> done.task.status == 5);
		assertEquals(str(R.string.download_complete_status), text(row(list, "Sky Runner"), R.id.status));
		assertEquals(100, ((ProgressBar) row(list, "Sky Runner").findViewById(R.id.progress)).getProgress());

		// The first delete is cancelled and both rows stay; the second is confirmed, which drops
		// the row and removes the downloaded file at task.appPath.
		row.findViewById(R.id.del).performClick();
		assertEquals(str(R.string.dialog_title_delete), TestSupport.dialogTitle());
		click(LEFT);
		TestSupport.onWorker();
		assertEquals(2, list.getAdapter().getCount());
		row.findViewById(R.id.del).performClick();
		click(RIGHT);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(new File(task.appPath).exists());
		row(list, "Sky Runner").findViewById(R.id.del).performClick();
		click(RIGHT);
		// The empty view sits next to the list in its parent and must become visible once the
		// adapter holds no rows.
		View empty = ((View) list.getParent()).findViewById(R.id.empty);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.empty_msg_task), text(empty, R.id.msg));
	}

	/** A download task of the package, as the model keeps one. */
	static AppTaskModel task(int id, String pkg, int status) throws Exception {
		java.lang.reflect.Constructor<AppTaskModel> made = AppTaskModel.class.getDeclaredConstructor();
		made.setAccessible(true);
		AppTaskModel task = made.newInstance();
		task.type = AppTaskModel.TASK_TYPE_DOWNLOAD;
		task.taskId = id;
		task.appPkg = pkg;
		task.status = status;
		return task;
	}

	@Test
	public void reboundRowShowsAndWatchesOnlyItsNewTask() throws Exception {
		// Installs an app and refreshes the model, so the first task's package is known as
		// installed before the row binds to it.
		TestSupport.install("com.example.starwar", "Star War", 100, 0, "com.elnenex.shell.ProxyApplication");
		model.requestRefresh();
		TaskItemView row = new TaskItemView(Robolectric.buildActivity(Activity.class).setup().get());
		row.bindTask(task(91, "com.example.starwar", 5));
		TestSupport.onWorker();
		assertEquals(str(R.string.all_done_status), text(row, R.id.status));
		// Rebinding to a task of another package must show that task's state and button, and must
		// leave no watcher registered for the previous package.
		row.bindTask(task(92, "com.example.puzzlepop", 3));
		TestSupport.onWorker();
		assertEquals(str(R.string.download_pause_status), text(row, R.id.status));
		assertEquals(str(R.string.resume), text(row, R.id.btn));
		assertEquals(0, TestSupport.listeners(model, "appWatchers", "com.example.starwar").size());
	}

	@Test
	public void stoppedTaskListStopsListeningAndListensAgainOnStart() throws Exception {
		// setup() runs the activity through to resumed; with no index extra, the first fragment is
		// expected to be TaskFragment.
		ActivityController<TaskManagerActivity> c = Robolectric.buildActivity(TaskManagerActivity.class).setup();
		TestSupport.onWorker();
		Fragment page = c.get().getSupportFragmentManager().getFragments().get(0);
		assertTrue(page instanceof TaskFragment);
		assertTrue(TestSupport.listeners(model, "taskListeners", null).contains(page));
		// Pausing and stopping must unregister the task page from the model's task listeners;
		// restart() runs it back through start, which registers it again.
		c.pause().stop();
		assertFalse(TestSupport.listeners(model, "taskListeners", null).contains(page));
		c.restart();
		assertTrue(TestSupport.listeners(model, "taskListeners", null).contains(page));
	}

	@Test
	public void backupsTabListsApksDeletesAfterConfirmAndOpensTheInstallFlow() throws Exception {
		// Two APK copies and one text file go into the extracted-APK folder; only the APKs are
		// listed, so the count settles at 2.
		File dir = new File(Environment.getExternalStorageDirectory(), "x8zs/extracted_apk");
		dir.mkdirs();
		File sky = new File(dir, "sky.apk");
		Files.copy(new File("stubs/data/files/sky-runner.apk").toPath(), sky.toPath());
		Files.copy(new File("stubs/data/files/farm-town.apk").toPath(), new File(dir, "farm.apk").toPath());
		Files.write(new File(dir, "notes.txt").toPath(), new byte[] { 1 });
		TaskManagerActivity a = open(1);
		ListView list = list(a, BackupFragment.class);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		View row = null;
		// Row order is not fixed, so the row is picked by the end of its path text.
		for (int i = 0; i < 2; i++) {
			if (text(row(list, i), R.id.path).endsWith("/x8zs/extracted_apk/sky.apk")) {
				row = row(list, i);
			}
		}
		// The description joins, with one space, the version read from the APK and its formatted
		// file size.
		assertEquals(str(R.string.app_version, "1.2.0") + " " + str(R.string.app_size, AppUtils.formatSize(sky.length())),
				text(row, R.id.desc));

		// The install button hands the backup to InstallOrInjectFlowActivity with action 3 and an
		// app model whose path and package come from the file.
		row.findViewById(R.id.btn).performClick();
		Intent flow = shadowOf(a).getNextStartedActivity();
		assertEquals(InstallOrInjectFlowActivity.class.getName(), flow.getComponent().getClassName());
		assertEquals(3, flow.getIntExtra("action", 0));
		AppDataModel app = flow.getParcelableExtra("app");
		assertEquals(sky.getAbsolutePath(), app.filePath);
		assertEquals("com.example.skyrunner", app.packageName);

		// Cancelling keeps the file; confirming deletes it from disk and drops its row, leaving
		// one.
		row.findViewById(R.id.del).performClick();
		click(LEFT);
		assertTrue(sky.exists());
		row.findViewById(R.id.del).performClick();
		click(RIGHT);
		assertFalse(sky.exists());
		assertEquals(1, list.getAdapter().getCount());
	}
}
