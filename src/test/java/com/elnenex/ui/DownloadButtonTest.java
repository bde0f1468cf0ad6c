/*
 * Checks AppStateButton and the detail screen's DownloadProgressButton as a download moves through
 * its states, using files the stub serves. Each status number is asserted together with the label
 * expected for it: 2 downloading or a percent, 3 resume, 4 please retry and 5 install. Installed
 * apps show start or load plug-in instead. waitMoving is used wherever a download has to make
 * progress before the next check.
 */
package com.elnenex.ui;

import static com.elnenex.TestSupport.str;
import static com.elnenex.TestSupport.waitMoving;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.ui.view.AppStateButton;
import com.elnenex.widget.DownloadProgressButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The labels and clicks of the download buttons, and opening an installed app. */
@RunWith(RobolectricTestRunner.class)
public class DownloadButtonTest {

	private X8DataModel model;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		model = TestSupport.startedModel();
		// A bare host activity for the buttons, so the intents they start can be read from its
		// shadow.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.dropModel();
	}

	@Test
	public void appButtonStartsAndPausesTheDownload() throws Exception {
		AppStateButton button = new AppStateButton(activity);
		AppDataModel app = TestSupport.catalogueApp(model, 5, "com.example.puzzlepop");
		// Serves a large file with ?slow=1 on the URL, keeping the download running long enough
		// for the second click to pause it.
		app.serverInfo.url = TestSupport.serve("puzzle-pop.apk", TestSupport.BIG) + "?slow=1";
		button.setAppData(app);
		assertEquals(str(R.string.download), button.getText().toString());
		// The first click starts the download, reaching status 2 and the downloading label; the
		// second click pauses it, reaching status 3 and resume.
		button.performClick();
		waitMoving(() -> app.task != null && app.task.status == 2 && str(R.string.downloading).equals(button.getText().toString()));
		button.performClick();
		waitMoving(() -> app.task.status == 3 && str(R.string.resume).equals(button.getText().toString()));
		// bound to another app, as a recycled row, it stops watching the first one
		button.setAppData(TestSupport.catalogueApp(model, 4, "com.example.farmtown"));
		assertEquals(0, TestSupport.listeners(model, "appWatchers", app.packageName).size());
	}

	@Test
	public void detailButtonRetriesAFailedDownloadAndTheRowOpensTheInstall() throws Exception {
		AppDetailActivity a = AppDetailTest.open(4);
		DownloadProgressButton button = a.findViewById(R.id.download);
		TestSupport.waitFor(() -> a.contentView.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.download), button.getText().toString());
		AppDataModel app = model.findAppByPackage("com.example.farmtown");
		// not served yet: the engine gives up on the 404
		app.serverInfo.url = TestSupport.serve("farm-town-late.apk", null) + "?slow=1";
		button.performClick();
		// The 404 leaves the task at status 4, and the button offers a retry.
		waitMoving(() -> app.task != null && app.task.status == 4
				&& str(R.string.please_retry).equals(button.getText().toString()));
		// Serving the file now lets the same button restart the download; the label shows progress
		// as a percent until status 5 shows install.
		TestSupport.serve("farm-town-late.apk", TestSupport.BIG);
		button.performClick();
		waitMoving(() -> app.task != null && app.task.status == 2 && app.task.progress > 0
				&& (app.task.progress + "%").equals(button.getText().toString()));
		waitMoving(() -> app.task.status == 5 && str(R.string.install).equals(button.getText().toString()));

		// A new row button bound to the finished app also shows install, and its click starts the
		// flow with action 3 and the task's id.
		AppStateButton row = new AppStateButton(activity);
		row.setAppData(app);
		assertEquals(str(R.string.install), row.getText().toString());
		row.performClick();
		Intent flow = shadowOf(activity).getNextStartedActivity();
		assertEquals(InstallOrInjectFlowActivity.class.getName(), flow.getComponent().getClassName());
		assertEquals(3, flow.getIntExtra("action", 0));
		assertEquals(app.task.taskId, flow.getIntExtra("task_id", 0));
	}

	@Test
	public void installedX8OrUnsupportedAppOpensFromItsButton() throws Exception {
		// Installs a package that the shadow can launch; with installed true and filterStatus -1,
		// the button starts the app's main activity.
		TestSupport.install("com.example.starwar", "Star War", 100, 0, null);
		AppStateButton button = new AppStateButton(activity);
		AppDataModel app = AppDataModel.create();
		app.packageName = "com.example.starwar";
		app.installed = true;
		app.filterStatus = -1;
		button.setAppData(app);
		assertEquals(str(R.string.start_app), button.getText().toString());
		button.performClick();
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.starwar.Main", launch.getComponent().getClassName());

		// With filterStatus 1 and isX8Version set, the click again starts the app, found by its
		// package.
		app.filterStatus = 1;
		app.isX8Version = true;
		button.setAppData(app);
		button.performClick();
		assertEquals("com.example.starwar", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		// a supported original instead offers the plug-in
		app.isX8Version = false;
		button.setAppData(app);
		assertEquals(str(R.string.load_plugin), button.getText().toString());
		button.performClick();
		// Load plug-in opens the flow with action 2.
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("action", 0));
	}
}
