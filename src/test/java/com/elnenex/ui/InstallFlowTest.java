/*
 * Walks each branch of InstallOrInjectFlowActivity, chosen by the action extra. Action 2 confirms
 * and starts an inject for an installed package. Action 3 installs an APK file, first asking for
 * unknown-source permission when installs are not allowed. Action 1 installs a built task's APK
 * after uninstalling the installed original. In these tests RIGHT confirms a dialog and LEFT
 * declines; each declined or cancelled step closes the screen. The shadow feeds activity results
 * back to move the flow on.
 */
package com.elnenex.ui;

import static com.elnenex.TestSupport.LEFT;
import static com.elnenex.TestSupport.RIGHT;
import static com.elnenex.TestSupport.click;
import static com.elnenex.TestSupport.dialog;
import static com.elnenex.TestSupport.str;
import static com.elnenex.TestSupport.dialogTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.support.v4.content.FileProvider;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.model.X8DataModel.AppTaskModel;
import com.elnenex.ui.view.AppStateButton;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The install / inject flow, every branch. */
@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {

	private X8DataModel model;

	@Before
	public void setUp() throws Exception {
		model = TestSupport.startedModel();
		// Installs are allowed by default; the unknown-sources test turns this off for its own
		// cases.
		shadowOf(TestSupport.context().getPackageManager()).setCanRequestPackageInstalls(true);
		// FileProvider keeps the roots of the first test's storage folder
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// Clearing FileProvider's static cache makes it work out its roots again from this test's
		// storage folder.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Chooses the putExtra overload from the value's type: an Integer or a String as such, and
	 * anything else cast to AppDataModel.
	 */
	private static InstallOrInjectFlowActivity flow(int action, String key, Object value) {
		Intent intent = new Intent(TestSupport.context(), InstallOrInjectFlowActivity.class).putExtra("action", action);
		if (value instanceof Integer) {
			intent.putExtra(key, (Integer) value);
		} else if (value instanceof String) {
			intent.putExtra(key, (String) value);
		} else {
			intent.putExtra(key, (AppDataModel) value);
		}
		return Robolectric.buildActivity(InstallOrInjectFlowActivity.class, intent).setup().get();
	}

	/**
	 * Installs the package in the shadow, refreshes the model and runs the worker, so
	 * findAppByPackage can return the new entry.
	 */
	private AppDataModel installedGame(String pkg) throws Exception {
		TestSupport.install(pkg, "Game " + pkg, 100, 0, null);
		model.requestRefresh();
		TestSupport.onWorker();
		return model.findAppByPackage(pkg);
	}

	/**
	 * An APK file written under the external x8zs/extracted_apk folder and not tied to any task.
	 */
	private static AppDataModel backup() {
		AppDataModel app = AppDataModel.create();
		app.packageName = "com.example.backup";
		app.filePath = TestSupport.writeApk(new File(Environment.getExternalStorageDirectory(),
				"x8zs/extracted_apk/backup.apk"), 100).getAbsolutePath();
		return app;
	}

	/** Checks the installer got the file through the FileProvider, then returns from it. */
	private static void assertInstallerStarted(InstallOrInjectFlowActivity a, String path) {
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(101, started.requestCode);
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals("application/vnd.android.package-archive", started.intent.getType());
		assertEquals("content://com.elnenex.fileprovider/external/"
				+ path.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1),
				started.intent.getData().toString());
		assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertFalse(a.isFinishing());
		// The screen stays open until the installer returns a result.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.dropModel();
	}

	@Test
	public void injectConfirmStartsTheInjectAndFinishes() throws Exception {
		AppDataModel game = installedGame("com.example.speedkart");
		InstallOrInjectFlowActivity a = flow(2, "app_pkg", "com.example.speedkart");
		// Confirming closes the screen at once. The inject task appears only after the worker
		// runs, with type inject and registered under its id.
		assertEquals(str(R.string.dialog_title_inject), dialogTitle());
		click(RIGHT);
		assertTrue(a.isFinishing());
		TestSupport.onWorker();
		assertNotNull(game.task);
		assertEquals(AppTaskModel.TASK_TYPE_INJECT, game.task.type);
		assertEquals(game.task, model.findTaskById(game.task.taskId));

		InstallOrInjectFlowActivity b = flow(2, "app_pkg", "com.example.speedkart");
		// Declining the same question in a second flow just closes it.
		click(LEFT);
		assertTrue(b.isFinishing());
	}

	@Test
	public void retryAfterAFailedSpeedUpOpensTheInjectAndBuildsAgain() throws Exception {
		AppDataModel game = installedGame("com.example.farmtown");
		File installed = new File(TestSupport.context().getCacheDir(), "com.example.farmtown.apk");
		// An installed APK that is not a zip makes the first inject end at status 9; a valid APK
		// is then written so the retry can reach status 10 with the built file present.
		Files.write(installed.toPath(), "not a zip".getBytes());
		model.startInject(game, false);
		TestSupport.onWorker();
		AppTaskModel task = game.task;
		TestSupport.waitFor(() -> task.status == 9);
		TestSupport.writeApk(installed, 100);

		// Both the detail button and a row button offer retry; the detail button opens the flow
		// with this task's id, and the row's intent is the one played through the flow.
		AppDetailActivity detail = AppDetailTest.open(4);
		View button = detail.findViewById(R.id.download);
		TestSupport.waitFor(() -> str(R.string.please_retry).equals(((TextView) button).getText().toString()));
		button.performClick();
		assertEquals(task.taskId, shadowOf(detail).getNextStartedActivity().getIntExtra("task_id", 0));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AppStateButton row = new AppStateButton(host);
		row.setAppData(game);
		assertEquals(str(R.string.please_retry), row.getText().toString());
		row.performClick();
		Intent retry = shadowOf(host).getNextStartedActivity();
		TestSupport.onWorker();
		InstallOrInjectFlowActivity a = Robolectric.buildActivity(InstallOrInjectFlowActivity.class, retry).setup().get();
		assertEquals(str(R.string.dialog_title_inject), dialogTitle());
		click(RIGHT);
		assertTrue(a.isFinishing());
		TestSupport.waitFor(() -> task.status == 10 && new File(task.appPath).isFile());
	}

	@Test
	public void backupApkConfirmGoesToTheSystemInstaller() throws Exception {
		AppDataModel app = backup();
		InstallOrInjectFlowActivity a = flow(3, "app", app);
		assertEquals(str(R.string.dialog_title_install), dialogTitle());
		click(RIGHT);
		assertInstallerStarted(a, app.filePath);
	}

	@Test
	public void unknownSourcesAskedFirstWhenInstallsAreNotAllowed() throws Exception {
		// With installs not allowed, the first dialog asks about unknown sources, and confirming
		// opens this package's settings page for result.
		shadowOf(TestSupport.context().getPackageManager()).setCanRequestPackageInstalls(false);
		AppDataModel app = backup();
		InstallOrInjectFlowActivity a = flow(3, "app", app);
		assertEquals(str(R.string.dialog_title_unknown_sources), dialogTitle());
		click(RIGHT);
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		assertEquals("package:com.elnenex", settings.intent.getData().toString());
		assertFalse(a.isFinishing());
		// still not allowed on return: the screen closes
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());

		// In the second pass, permission is granted while settings is open, so the return leads on
		// to the install dialog and then the installer.
		InstallOrInjectFlowActivity b = flow(3, "app", app);
		click(RIGHT);
		settings = shadowOf(b).getNextStartedActivityForResult();
		shadowOf(TestSupport.context().getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(b).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(str(R.string.dialog_title_install), dialogTitle());
		click(RIGHT);
		assertInstallerStarted(b, app.filePath);

		// back on the question cancels it and closes the screen
		shadowOf(TestSupport.context().getPackageManager()).setCanRequestPackageInstalls(false);
		InstallOrInjectFlowActivity c = flow(3, "app", app);
		dialog().cancel();
		// Runs the main looper so the cancel is delivered and the screen can close.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(c.isFinishing());
	}

	@Test
	public void x8BuildInstallUninstallsTheInstalledOriginalFirst() throws Exception {
		AppDataModel game = installedGame("com.example.farmtown");
		// Builds a task for the installed original and waits for status 10.
		model.startInject(game, false);
		TestSupport.onWorker();
		AppTaskModel task = game.task;
		TestSupport.waitFor(() -> task.status == 10);
		InstallOrInjectFlowActivity a = flow(1, "task_id", task.taskId);
		// With the original still installed, action 1 asks to uninstall it first; confirming sends
		// ACTION_DELETE for its package.
		assertEquals(str(R.string.dialog_title_uninstall), dialogTitle());
		click(RIGHT);
		ShadowActivity.IntentForResult delete = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, delete.intent.getAction());
		assertEquals("package:com.example.farmtown", delete.intent.getData().toString());
		assertFalse(a.isFinishing());
		// Removes the package from the shadow before the result comes back, so the flow sees it
		// gone and moves on to installing the task's APK.
		shadowOf(TestSupport.context().getPackageManager()).removePackage("com.example.farmtown");
		shadowOf(a).receiveResult(delete.intent, Activity.RESULT_OK, null);
		assertEquals(str(R.string.dialog_title_install), dialogTitle());
		click(RIGHT);
		assertInstallerStarted(a, task.appPath);

		// uninstall declined: the original stays and the screen closes
		TestSupport.install("com.example.farmtown", "Farm", 100, 0, null);
		InstallOrInjectFlowActivity b = flow(1, "task_id", task.taskId);
		click(RIGHT);
		shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(b.isFinishing());
		// Declining the uninstall question outright also closes the screen.
		InstallOrInjectFlowActivity c = flow(1, "task_id", task.taskId);
		click(LEFT);
		assertTrue(c.isFinishing());
	}
}
