package com.elnenex.updater;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elnenex.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update check's rules: an unanswered check is reported and tried again, an answer holds for a day. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	@Test
	public void failedCheckReportsAndAnswerHoldsForADay() throws Exception {
		TestSupport.startedModel();
		TestSupport.down();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Exception> errors = new ArrayList<>();
		UpdateManager manager = new UpdateManager(activity, null, errors::add, new LatestVersionTask());
		assertTrue(manager.shouldCheck());
		manager.check();
		TestSupport.waitFor(() -> !errors.isEmpty());
		assertTrue(manager.shouldCheck());
		TestSupport.start();
		boolean[] latest = {false};
		manager = new UpdateManager(activity, null, errors::add, new LatestVersionTask() {
			@Override
			protected void onLatest() {
				latest[0] = true;
			}
		});
		manager.check();
		TestSupport.waitFor(() -> latest[0]);
		assertFalse(manager.shouldCheck());
		activity.getSharedPreferences("updater", 0).edit()
				.putLong("last_check", System.currentTimeMillis() - UpdateManager.CHECK_INTERVAL_MS - 1).commit();
		assertTrue(manager.shouldCheck());
	}
}
