package com.elnenex.ui;

import static com.elnenex.ui.UiTestSupport.str;
import static com.elnenex.ui.UiTestSupport.waitMoving;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elnenex.R;
import com.elnenex.TestBackend;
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

/** Issue 4, jobs 7 and 9: downloading from a button, and opening an installed app. */
@RunWith(RobolectricTestRunner.class)
public class DownloadButtonTest {

	private X8DataModel model;
	private UiTestSupport.SlowServer slow;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		model = UiTestSupport.freshModel();
		slow = new UiTestSupport.SlowServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		slow.stop();
		UiTestSupport.dropModel();
	}

	/** The catalogue app with this id as the model holds it, its file served by the held server. */
	private AppDataModel serverApp(int id, String pkg, String file) throws Exception {
		AppDataModel app = UiTestSupport.catalogueApp(model, id, pkg);
		app.serverInfo.url = slow.url() + "/" + file;
		return app;
	}

	@Test
	public void appButtonStartsShowsProgressPausesResumesAndCompletes() throws Exception {
		AppStateButton button = new AppStateButton(activity);
		AppDataModel app = serverApp(5, "com.example.puzzlepop", "puzzle-pop.apk");
		button.setAppData(app);
		assertEquals(str(R.string.download), button.getText().toString());
		button.performClick();
		waitMoving(() -> app.task != null && app.task.status == 2 && app.task.progress > 0
				&& app.task.progress < 100 && str(R.string.downloading).equals(button.getText().toString()));
		button.performClick();
		// the engine takes the pause only once data flows again; it must be queued before the
		// held ranges are served, or the download may finish first
		UiTestSupport.onWorker();
		slow.open();
		waitMoving(() -> app.task.status == 3 && str(R.string.resume).equals(button.getText().toString()));
		button.performClick();
		waitMoving(() -> app.task.status == 5 && str(R.string.install).equals(button.getText().toString()));
		button.performClick();
		Intent flow = shadowOf(activity).getNextStartedActivity();
		assertEquals(InstallOrInjectFlowActivity.class.getName(), flow.getComponent().getClassName());
		assertEquals(3, flow.getIntExtra("action", 0));
		assertEquals(app.task.taskId, flow.getIntExtra("task_id", 0));
	}

	@Test
	public void detailButtonRetriesAFailedDownloadAndFollowsTheTask() throws Exception {
		AppDetailActivity a = AppDetailTest.open(4);
		DownloadProgressButton button = a.findViewById(R.id.download);
		TestBackend.waitFor(() -> a.contentView.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.download), button.getText().toString());
		AppDataModel app = model.findAppByPackage("com.example.farmtown");
		app.serverInfo.url = slow.url() + "/farm-town.apk";
		slow.fail = true;
		button.performClick();
		// the engine's retries are delayed messages
		waitMoving(() -> app.task != null && app.task.status == 4
				&& str(R.string.please_retry).equals(button.getText().toString()));
		assertEquals(DownloadProgressButton.STATE_PAUSED, button.getState());
		slow.fail = false;
		button.performClick();
		waitMoving(() -> app.task != null && app.task.status == 2 && app.task.progress > 0
				&& (app.task.progress + "%").equals(button.getText().toString()));
		assertEquals(DownloadProgressButton.STATE_DOWNLOADING, button.getState());
		button.performClick();
		UiTestSupport.onWorker();
		slow.open();
		waitMoving(() -> str(R.string.resume).equals(button.getText().toString()));
		assertEquals(DownloadProgressButton.STATE_PAUSED, button.getState());
		button.performClick();
		waitMoving(() -> app.task.status == 5 && str(R.string.install).equals(button.getText().toString()));
		assertEquals(DownloadProgressButton.STATE_NORMAL, button.getState());
	}

	@Test
	public void installedX8OrUnsupportedAppOpensFromItsButton() throws Exception {
		TestBackend.install("com.example.starwar", "Star War", 100, 0, null);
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
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("action", 0));
	}
}
