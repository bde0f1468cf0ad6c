/*
 * Checks the report panel that an app row opens, using one installed package and a model listener
 * that records the latest app list. The not-a-game action hides the panel and asks for
 * confirmation. On confirm it removes the package from that list and sends it to the test server's
 * report list; on cancel the package stays listed. The feedback action starts the feedback form,
 * which carries the package info only when the app is installed.
 */
package com.elnenex.ui;

import static com.elnenex.TestSupport.LEFT;
import static com.elnenex.TestSupport.RIGHT;
import static com.elnenex.TestSupport.click;
import static com.elnenex.TestSupport.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.model.TaskListListener;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.ui.view.AppItemView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The report panel of an app row. */
@RunWith(RobolectricTestRunner.class)
public class ReportRowTest {

	private X8DataModel model;
	private Activity activity;
	/**
	 * Volatile because the listener registered in setUp assigns it, possibly from a thread other
	 * than the test's, while waitFor polls it; it stays null until the first notification arrives.
	 */
	private volatile List shown;

	@Before
	public void setUp() throws Exception {
		TestSupport.install("com.example.dragonquest", "Dragon Quest Lite", 100, 0, null);
		model = TestSupport.startedModel();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		model.registerAppListener((TaskListListener) (code, list) -> shown = list);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.dropModel();
	}

	/**
	 * Scans the latest notified list for the package; shown must be non-null here, which is why
	 * the first test waits on shown != null before its first call.
	 */
	private boolean listed(String pkg) {
		for (Object app : shown) {
			if (((AppDataModel) app).packageName.equals(pkg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a fresh row bound to the installed app and opens its report panel. The panel closes
	 * after each action, so the first test calls this again for its second attempt.
	 */
	private AppItemView row() {
		AppItemView row = new AppItemView(activity);
		row.setAppData(model.findAppByPackage("com.example.dragonquest"));
		row.toggleReport();
		assertEquals(View.VISIBLE, row.findViewById(R.id.report).getVisibility());
		return row;
	}

	@Test
	public void notAGameHidesTheRowAfterConfirmAndIsReported() throws Exception {
		TestSupport.waitFor(() -> shown != null && listed("com.example.dragonquest"));
		AppItemView row = row();
		// the icon of an installed app comes through ApkIconModel
		TestSupport.waitFor(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
		row.findViewById(R.id.report_not_game).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.report).getVisibility());
		assertEquals(str(R.string.dialog_title_not_game), TestSupport.dialogTitle());
		// LEFT cancels: after the worker has run, the package must still be listed.
		click(LEFT);
		TestSupport.onWorker();
		assertTrue(listed("com.example.dragonquest"));

		row().findViewById(R.id.report_not_game).performClick();
		click(RIGHT);
		// the worker hides the row first and sends the report after
		TestSupport.onWorker();
		assertFalse(listed("com.example.dragonquest"));
		// The report is checked on the test server's report list, whose body must mention the
		// package.
		try (InputStream in = new URL(TestSupport.start() + "/api/reports?kind=userblack").openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("com.example.dragonquest"));
		}
	}

	@Test
	public void feedbackOpensTheFormWithTheAppInfo() {
		AppItemView row = row();
		row.findViewById(R.id.report_feedback).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.report).getVisibility());
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), form.getComponent().getClassName());
		PackageInfo info = form.getParcelableExtra("app_info");
		assertEquals("com.example.dragonquest", info.packageName);

		// an app that is not installed opens the form without it
		AppDataModel gone = AppDataModel.create();
		gone.packageName = "com.example.gone";
		row.setAppData(gone);
		row.findViewById(R.id.report_feedback).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra("app_info"));
	}
}
