/*
 * Opens AppDetailActivity for stub catalogue ids and checks what it shows: name, icon, version,
 * size, tags, support status before labels, channels, screenshots, description and announcements.
 * Picking the other channel reloads that channel's entry and removes the activity from the first
 * package's watchers. With the stub down, the empty view's retry button reloads once the stub is
 * back. The model is started before and dropped after each test.
 */
package com.elnenex.ui;

import static com.elnenex.TestSupport.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The detail screen against the stub catalogue. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

	private X8DataModel model;

	@Before
	public void setUp() throws Exception {
		model = TestSupport.startedModel();
	}

	/**
	 * Builds the activity through its full lifecycle with app_id as its only extra;
	 * DownloadButtonTest and InstallFlowTest open it the same way.
	 */
	static AppDetailActivity open(int id) {
		Intent intent = new Intent(TestSupport.context(), AppDetailActivity.class).putExtra("app_id", id);
		return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
	}

	/**
	 * Reads the text of a child of a view group, which must be a TextView or the cast throws.
	 */
	private static String child(View group, int index) {
		return ((TextView) ((android.view.ViewGroup) group).getChildAt(index)).getText().toString();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.dropModel();
	}

	@Test
	public void showsDetailRoutesAnnouncementAndLoadsChannel() throws Exception {
		AppDataModel sky = TestSupport.catalogueApp(model, 1, "com.example.skyrunner");
		// Gives Sky Runner a task with status 3 so the activity watches its package; the channel
		// switch must still stop that watch.
		sky.task = TaskManagerTest.task(99, sky.packageName, 3);
		AppDetailActivity a = open(1);
		TestSupport.waitFor(() -> a.contentView.getVisibility() == View.VISIBLE);
		assertEquals("Sky Runner", a.appNameView.getText().toString());
		TestSupport.waitFor(() -> a.appIconView.getDrawable() != null);
		assertEquals(str(R.string.app_version, "1.2.0"), a.appVersionView.getText().toString());
		// The size shown is the stub APK's 633 bytes, formatted by AppUtils.formatSize.
		assertEquals(str(R.string.app_size, AppUtils.formatSize(633)), a.appSizeView.getText().toString());
		// Each tag is followed by a space, the last one too.
		assertEquals("跑酷 单机 ", a.appTagsView.getText().toString());
		// support status first, then the labels
		assertEquals(str(R.string.support_status_2), child(a.tipsTagsLayout, 0));
		assertEquals("热门", child(a.tipsTagsLayout, 1));
		assertEquals(2, a.channelTagsLayout.getChildCount());
		assertTrue(a.channelTagsLayout.getChildAt(0).isSelected());
		assertEquals(2, a.screenshotsView.getAdapter().getItemCount());
		assertEquals("An endless runner over city rooftops. Speed it up to score higher.", a.descView.getText().toString());
		// two rows, each followed by a divider; only the row with a url is clickable
		assertEquals(4, a.announcementsLayout.getChildCount());
		assertFalse(a.announcementsLayout.getChildAt(2).hasOnClickListeners());
		// Clicking the first announcement opens another detail screen for app 2, the id in its
		// url.
		a.announcementsLayout.getChildAt(0).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("app_id", 0));

		// Selecting the second channel reloads the detail with that channel's entry, Sky Runner
		// CN, and marks that tag selected.
		a.channelTagsLayout.getChildAt(1).performClick();
		TestSupport.waitFor(() -> "Sky Runner CN".equals(a.appNameView.getText().toString()));
		assertTrue(a.channelTagsLayout.getChildAt(1).isSelected());
		// the other channel's package is no longer watched, though its app had a task
		assertFalse(TestSupport.listeners(model, "appWatchers", sky.packageName).contains(a));
	}

	@Test
	public void failureShowsRetryThatReloads() throws Exception {
		// Starts with the stub down, so the first load fails and only the retry path can fill the
		// content.
		TestSupport.down();
		AppDetailActivity a = open(3);
		View retry = a.emptyView.findViewById(R.id.btn);
		TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.contentView.getVisibility());
		assertEquals(str(R.string.empty_msg_detail), TestSupport.text(a.emptyView, R.id.msg));
		TestSupport.start();
		retry.performClick();
		TestSupport.waitFor(() -> a.contentView.getVisibility() == View.VISIBLE);
		assertEquals("Dragon Quest Lite", a.appNameView.getText().toString());
		// support status 0: the "unknown" text
		assertEquals(str(R.string.support_status_1), child(a.tipsTagsLayout, 0));
	}
}
