/*
 * Exercises the Home and Discovery tabs of MainActivity against the test server's stub data. Each
 * test starts the model, builds a fresh MainActivity and picks the requested fragment out of its
 * fragment manager. The retry test stops the server between those two steps, so the first load
 * fails. The checks cover list contents, the rotating ticker, banner routing and page dots, the
 * open-test tips, listener registration over stop and restart, the permission prompt, paging to
 * the last page and the retry button.
 */
package com.elnenex.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.model.X8DataModel;
import com.elnenex.ui.AppDetailActivity;
import com.elnenex.ui.open.OpenActivity;
import com.elnenex.ui.open.OpenCardView;
import com.elnenex.ui.view.AppItemView;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.SectionHeaderView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Home and Discovery tabs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeDiscoveryTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Starts the model before building the activity so the fragment's first load can reach it.
	 */
	private <T extends Fragment> T start(Class<T> type) throws Exception {
		TestSupport.startedModel();
		return show(type);
	}

	/**
	 * Builds MainActivity through setup and returns the first attached fragment of the type,
	 * failing if none is attached.
	 */
	private <T extends Fragment> T show(Class<T> type) {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type + " not shown");
	}

	/**
	 * Running the main-looper tasks due within 100 ms lets posted layout passes finish before
	 * sizes or children are read.
	 */
	private static void layout() {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** The page indicator shows one dot per banner. */
	private void assertDots(View root, int banners) {
		layout();
		int dot = (int) AppUtils.dpToPx(activity, 6);
		int gap = (int) AppUtils.dpToPx(activity, 10);
		assertEquals(banners * (dot + gap) - gap, root.findViewById(R.id.indicator).getWidth());
	}

	/**
	 * Pops the next started activity from the shadow, so each call consumes one start.
	 */
	private String startedClass() {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void homeShowsGamesBannersTickerAndOpenTestTip() throws Exception {
		TestSupport.install("com.example.farmtown", "Farm Town", 1000, 0, null);
		HomeFragment home = start(HomeFragment.class);
		TestSupport.waitFor(() -> home.featuredList.size() == 1 && home.hotList.size() == 2);
		layout();
		// Child 1 is the installed-games section header, as used below, and child 2 is the first
		// installed app's row.
		AppItemView row = (AppItemView) home.listView.getChildAt(2);
		assertEquals("Farm Town", ((TextView) row.findViewById(R.id.name)).getText().toString());
		HotAccAreaView ticker = home.getView().findViewById(R.id.hot_acc);
		TestSupport.waitFor(() -> ticker.msgView.getText().toString().startsWith("小明 刚刚 加速 +2.5"));
		// a new list, here an empty one, replaces the running cycle
		ticker.setItems(new java.util.ArrayList());
		// Ten seconds of main-looper time pass, yet the text stays on the earlier item: the empty
		// list shows nothing new.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(ticker.msgView.getText().toString().startsWith("小明 刚刚 加速 +2.5"));
		com.elnenex.model.AppSummary plain = new com.elnenex.model.AppSummary();
		plain.playerName = "Ann";
		plain.detail = "now";
		plain.speed = -0.5;
		plain.appName = "Old Game";
		// bindItem writes the player, the detail, a speed label with the signed value, and the
		// game name; the negative speed keeps its minus sign and gets a different label from the
		// +2.5 item above.
		ticker.bindItem(plain);
		assertEquals("Ann now 变速 -0.5 Old Game", ticker.msgView.getText().toString());
		// banners route their links: x8zs://app?id=1 and x8zs://open
		ViewPager banners = home.getView().findViewById(R.id.pager);
		// Page order is not fixed, so the started activities are collected in a set and compared
		// as a whole.
		Set<String> routed = new HashSet<>();
		for (int i = 0; i < banners.getChildCount(); i++) {
			banners.getChildAt(i).performClick();
			routed.add(startedClass());
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList(AppDetailActivity.class.getName(), OpenActivity.class.getName())), routed);
		assertDots(home.getView(), 2);
		// today's open tests: a tip on the installed-games header opens the list
		SectionHeaderView header = (SectionHeaderView) home.listView.getChildAt(1);
		TextView tip = header.findViewById(R.id.tips);
		TestSupport.waitFor(() -> "今日开测".equals(tip.getText().toString()));
		assertEquals(View.VISIBLE, header.findViewById(R.id.red_dot).getVisibility());
		tip.performClick();
		assertEquals(OpenActivity.class.getName(), startedClass());
		// a stopped tab stops listening to the installed games, and listens again on start
		X8DataModel model = X8DataModel.getInstance(activity);
		controller.pause().stop();
		assertFalse(TestSupport.listeners(model, "appListeners", null).contains(home));
		controller.restart();
		assertTrue(TestSupport.listeners(model, "appListeners", null).contains(home));
	}

	@Test
	public void homeAsksForPermissionWhenOnlyAnX8BuildIsInstalled() throws Exception {
		// The only installed package declares the shell's application class, and the test expects
		// the empty view to show the permission message instead of games.
		TestSupport.install("com.example.tools.x8", "X8 Launcher", 1000, 0, "com.elnenex.shell.ProxyApplication");
		HomeFragment home = start(HomeFragment.class);
		View empty = home.getView().findViewById(R.id.empty);
		TextView msg = empty.findViewById(R.id.msg);
		String expected = activity.getString(R.string.empty_msg_home_permission);
		TestSupport.waitFor(() -> expected.equals(msg.getText().toString()));
		// The empty view's button opens this app's details page in system settings.
		empty.findViewById(R.id.btn).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
	}

	/**
	 * Selecting the last row and then reporting an idle scroll state (0 is SCROLL_STATE_IDLE)
	 * triggers the fragment's next-page check directly, since no real scrolling happens.
	 */
	private static void scrollToEnd(DiscoveryFragment d, ListView list) {
		list.setSelection(list.getCount() - 1);
		layout();
		d.onScrollStateChanged(list, 0);
	}

	@Test
	public void discoveryPagesAppsAndShowsBannersAndOpenTests() throws Exception {
		DiscoveryFragment d = start(DiscoveryFragment.class);
		// The first page brings 5 apps and 2 top accounts from the stub.
		TestSupport.waitFor(() -> d.apps.size() == 5 && d.topAccounts.size() == 2);
		assertDots(d.getView(), 2);
		OpenTestAreaView area = d.getView().findViewById(R.id.open_test);
		TestSupport.waitFor(() -> area.getVisibility() == View.VISIBLE);
		// header plus the two apps of today's open tests; its tip opens the full list
		assertEquals(3, area.getChildCount());
		assertEquals("Dragon Quest Lite", ((TextView) area.getChildAt(1).findViewById(R.id.name)).getText().toString());
		((SectionHeaderView) area.getChildAt(0)).findViewById(R.id.tips).performClick();
		assertEquals(OpenActivity.class.getName(), startedClass());
		// The second app row opens its detail screen with app id 6.
		area.getChildAt(2).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(6, detail.getIntExtra("app_id", 0));
		ListView list = d.getView().findViewById(R.id.list);
		// The first scroll loads the next page, taking the apps from 5 to 7; the second scroll
		// finds no more, shows the last-page toast and leaves 7.
		scrollToEnd(d, list);
		TestSupport.waitFor(() -> d.apps.size() == 7);
		scrollToEnd(d, list);
		assertEquals(activity.getString(R.string.last_page_reached), ShadowToast.getTextOfLatestToast());
		assertEquals(7, d.apps.size());
	}

	@Test
	public void discoveryOffersRetryAfterFailure() throws Exception {
		TestSupport.startedModel();
		// The server goes down after the model starts and before the fragment loads, so the first
		// request fails and the retry button appears.
		TestSupport.down();
		DiscoveryFragment d = show(DiscoveryFragment.class);
		View empty = d.getView().findViewById(R.id.empty);
		View retry = empty.findViewById(R.id.btn);
		TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertTrue(d.apps.isEmpty());
		// With the server back, retry must load the first page again.
		TestSupport.start();
		retry.performClick();
		TestSupport.waitFor(() -> d.apps.size() == 5);
	}
}
