/*
 * Checks X8DataModel's list of installed games: which packages it shows, their order and
 * filterStatus, the result code, the fallback filter, package add and remove broadcasts, and the
 * user black list. Each test installs packages in Robolectric's package manager and may write a
 * filter JSON file and a user black list preference. It then calls load, which registers the
 * AppListRecorder and refreshes until a list arrives. The black list test also starts and stops
 * TestSupport's backend and reads its userblack reports to see which entries were sent and which
 * wait in the pending preference.
 */
package com.elnenex.model;

import static com.elnenex.TestSupport.install;
import static com.elnenex.TestSupport.packages;
import static com.elnenex.TestSupport.sendPackageBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.elnenex.TestSupport;
import com.elnenex.TestSupport.AppListRecorder;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.util.AppUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The installed games list and package events. */
@RunWith(RobolectricTestRunner.class)
public class InstalledGamesTest {

	private Context ctx;
	private X8DataModel model;
	/**
	 * Records the latest list and result code the model delivers.
	 */
	private final AppListRecorder apps = new AppListRecorder();

	@Before
	public void setUp() throws Exception {
		model = TestSupport.freshModel();
		ctx = TestSupport.context();
	}

	/**
	 * Registers the recorder, asks for a refresh and waits until a list has been delivered.
	 */
	private void load() throws Exception {
		model.registerAppListener(apps);
		model.requestRefresh();
		TestSupport.waitFor(() -> apps.list != null);
	}

	private void saveFilter(String json) throws Exception {
		// Writes the JSON to the app's private file named filter, where the next load finds it.
		AppUtils.writeFileBytes(ctx.getFileStreamPath("filter").getAbsolutePath(), json.getBytes());
	}

	@Test
	public void listKeepsGamesOrderedByFilterAndSize() throws Exception {
		saveFilter("{\"white_name_list\":[\"Alpha\"],\"white_pkg_list\":[\"com.w.*\"],"
				+ "\"black_name_list\":[\"Bad*\"],\"black_pkg_list\":[\"com.black.*\"],"
				+ "\"support_name_list\":[\"Big\"],\"unsupport_pkg_list\":[\"com.g.s*\",\"com.g.big\"]}");
		// The user's own black list is one preference string with packages split by |.
		ctx.getSharedPreferences("x8zs_user_black_pref", 0).edit().putString("black_pkg_list", "com.x|com.g.hidden").commit();
		install("com.g.small", "Small", 1000, 0, null);
		install("com.g.big", "Big", 30000, 0, null);
		install("com.w.zed", "Zed", 100, 0, null);
		install("com.g.alpha", "Alpha", 200, 0, null);
		install("com.black.one", "Black", 50000, 0, null);
		install("com.g.bad", "Bad Game", 50000, 0, null);
		install("com.g.hidden", "Hidden", 50000, 0, null);
		// A system app, a disabled app and a package with only a bare ApplicationInfo are
		// installed too; none of them appears in the list.
		install("com.g.system", "System", 50000, ApplicationInfo.FLAG_SYSTEM, null);
		PackageInfo disabled = install("com.g.disabled", "Disabled", 50000, 0, null);
		disabled.applicationInfo.enabled = false;
		shadowOf(ctx.getPackageManager()).installPackage(disabled);
		PackageInfo noLauncher = new PackageInfo();
		noLauncher.packageName = "com.g.service";
		noLauncher.applicationInfo = new ApplicationInfo();
		noLauncher.applicationInfo.packageName = "com.g.service";
		shadowOf(ctx.getPackageManager()).installPackage(noLauncher);
		load();
		assertEquals(0, apps.code);
		// The white-list matches lead, Alpha by name and Zed by package, then the rest follow by
		// size, largest first. com.black.one, Bad Game (Bad*) and com.g.hidden (user list) are
		// dropped.
		assertEquals(Arrays.asList("com.g.alpha", "com.w.zed", "com.g.big", "com.g.small"), packages(apps.list));
		// support names win over unsupported packages; unmatched apps stay 0
		assertEquals(1, ((AppDataModel) apps.list.get(2)).filterStatus);
		// com.g.small matches com.g.s* and is marked -1.
		assertEquals(-1, ((AppDataModel) apps.list.get(3)).filterStatus);
		assertEquals(0, ((AppDataModel) apps.list.get(0)).filterStatus);
	}

	@Test
	public void installedX8BuildGivesCode11() throws Exception {
		install("com.g.plain", "Plain", 100, 0, null);
		PackageInfo x8 = install("com.g.x8", "X8 Game", 200, 0, null);
		// Setting the application class to the shell's ProxyApplication marks an installed X8
		// build.
		x8.applicationInfo.className = "com.elnenex.shell.ProxyApplication";
		shadowOf(ctx.getPackageManager()).installPackage(x8);
		load();
		// Its presence sets the result code to 11 and flags the app.
		assertEquals(11, apps.code);
		assertEquals(Arrays.asList("com.g.x8", "com.g.plain"), packages(apps.list));
		assertTrue(((AppDataModel) apps.list.get(0)).isX8Version);
	}

	@Test
	public void unreadableSavedFilterFallsBackToBundledDefault() throws Exception {
		saveFilter("not json");
		load();
		// The default filter bundled in assets, parsed the same way a server filter is.
		GamesFilter bundled = ServerApi.parseGamesFilter(new String(AppUtils.readAllBytes(ctx.getAssets().open("default_filter"))));
		assertEquals(bundled.blackPkgs, model.gameFilter.blackPkgs);
		assertEquals(bundled.whiteNames, model.gameFilter.whiteNames);
		// Guards against a bundled filter so empty that the comparisons above would pass
		// trivially.
		assertFalse(bundled.blackPkgs.isEmpty() && bundled.whitePkgs.isEmpty() && bundled.blackNames.isEmpty());
	}

	/** Watches one package: the events in order, as "added:installed" etc. */
	static final class Watcher implements AppDataListener {
		/**
		 * Events in arrival order as kind:installed.
		 */
		final List<String> events = new ArrayList<String>();

		@Override
		public void onAppAdded(AppDataModel i) {
			events.add("added:" + i.installed);
		}

		@Override
		public void onAppRemoved(AppDataModel i) {
			events.add("removed:" + i.installed);
		}

		@Override
		public void onAppChanged(AppDataModel i) {
			events.add("changed:" + i.installed);
		}
	}

	@Test
	public void packageBroadcastsUpdateListAndWatchers() throws Exception {
		saveFilter("{\"white_pkg_list\":[\"com.w.*\"]}");
		install("com.w.alpha", "Alpha", 100, 0, null);
		install("com.w.zed", "Zed", 100, 0, null);
		install("com.g.one", "One", 100, 0, null);
		Watcher watcher = new Watcher();
		// Watching starts before the package exists.
		model.requestAppWatch("com.w.beta", watcher);
		load();
		install("com.w.beta", "Beta", 100, 0, null);
		sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.w.beta");
		TestSupport.waitFor(() -> apps.list.size() == 4 && !watcher.events.isEmpty());
		assertEquals(Arrays.asList("com.w.alpha", "com.w.beta", "com.w.zed", "com.g.one"), packages(apps.list));
		// Installing the watched package yields one added event with installed true, and it takes
		// its place in the white group between Alpha and Zed.
		assertEquals(Arrays.asList("added:true"), watcher.events);

		shadowOf(ctx.getPackageManager()).removePackage("com.w.beta");
		sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.w.beta");
		TestSupport.waitFor(() -> apps.list.size() == 3 && watcher.events.size() == 2);
		assertEquals(Arrays.asList("com.w.alpha", "com.w.zed", "com.g.one"), packages(apps.list));
		// Removal reaches the watcher as a change with installed false, not as a removal.
		assertEquals("changed:false", watcher.events.get(1));
	}
	/**
	 * Reads the backend's user-black reports as one UTF-8 string.
	 */
	private static String userBlackReports(String backend) throws Exception {
		URL url = new URL(backend + "/api/reports?kind=userblack");
		try (InputStream in = url.openStream()) {
			return new String(AppUtils.readAllBytes(in), "UTF-8");
		}
	}

	@Test
	public void notAGameIsHiddenSavedAndReportedOrQueued() throws Exception {
		install("com.g.keep", "Keep", 100, 0, null);
		install("com.g.rep1", "Rep One", 200, 0, null);
		install("com.g.rep2", "Rep Two", 300, 0, null);
		load();
		String backend = TestSupport.start();
		SharedPreferences prefs = ctx.getSharedPreferences("x8zs_user_black_pref", 0);
		// With the backend up, the entry is hidden from the list and reported at once, so nothing
		// stays pending.
		model.requestBlacklistEntry("com.g.rep1", "1.0");
		TestSupport.waitFor(() -> apps.list.size() == 2);
		TestSupport.runOnWorker(null);
		assertEquals(Arrays.asList("com.g.rep2", "com.g.keep"), packages(apps.list));
		assertTrue(userBlackReports(backend).contains("\"packageName\":\"com.g.rep1\""));
		assertEquals("", prefs.getString("black_pkg_list_pending", ""));

		TestSupport.down();
		// With the backend down, the entry is still hidden but queued in the pending preference.
		model.requestBlacklistEntry("com.g.rep2", "");
		TestSupport.runOnWorker(null);
		// The saved list keeps both entries joined by |, while pending entries each end with ;.
		assertEquals("com.g.rep1|com.g.rep2", prefs.getString("black_pkg_list", null));
		assertEquals("com.g.rep2;", prefs.getString("black_pkg_list_pending", null));
		assertFalse(userBlackReports(backend).contains("com.g.rep2"));

		TestSupport.start();
		// Syncing after the backend returns sends the queued entry and empties the pending list.
		model.requestSyncPendingUserBlack();
		TestSupport.runOnWorker(null);
		assertEquals("", prefs.getString("black_pkg_list_pending", null));
		assertTrue(userBlackReports(backend).contains("\"packageName\":\"com.g.rep2\""));
	}
}
