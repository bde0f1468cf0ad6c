/*
 * Drives the catalogue search, the day-grouped server list, app detail, carousel, hot list,
 * keywords, feedback, report, update and inject lookups through X8DataModel and its ServerApi
 * against the local stub server, and checks the failure form of each call while the stub is down.
 * Each asynchronous callback stores its arguments in the volatile got field. await polls until got
 * is set, takes the value and clears it. Each call must therefore be awaited before the next one
 * starts. Stored feedback and reports are read back from the stub's own JSON listing to confirm
 * what reached it.
 */
package com.elnenex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnenex.TestSupport;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogue, feedback, reports, rules and the game filter through ServerApi and the model, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

	/**
	 * Rebuilt by setUp before each test, so each test starts from the model TestSupport.freshModel
	 * gives.
	 */
	private X8DataModel model;
	private ServerApi api;
	/** The last callback's arguments. */
	private volatile Object[] got;

	@Before
	public void setUp() throws Exception {
		model = TestSupport.freshModel();
		api = model.getServerApi();
	}

	@After
	public void tearDown() throws Exception {
		// Brings the stub back after each test, because serverDownGivesFailureForms takes it down
		// and later tests expect it up.
		TestSupport.start();
	}

	/**
	 * Blocks until a callback has filled got, returns those arguments and resets got to null, so
	 * the next await waits for a new answer and does not return the old one again.
	 */
	private Object[] await() throws Exception {
		TestSupport.waitFor(() -> got != null);
		Object[] result = got;
		got = null;
		return result;
	}

	/**
	 * Maps catalogue entries to their server-side names so whole pages can be compared in order
	 * with one assertEquals; every element must be an AppDataModel or the cast throws.
	 */
	private static List<String> names(List apps) {
		List<String> names = new ArrayList<String>();
		for (Object app : apps) {
			names.add(((AppDataModel) app).serverInfo.appName);
		}
		return names;
	}

	/**
	 * Reads the items array the stub holds under a path of its /api listing, such as feedback or
	 * reports?kind=report; start is called here only for the stub's base URL.
	 */
	private static JSONArray stored(String path) throws Exception {
		try (InputStream in = new URL(TestSupport.start() + "/api/" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
		}
	}

	@Test
	public void catalogueThroughModel() throws Exception {
		// The empty search returns seven entries in all: page 1 returns five with end false, and
		// page 2 returns the last two with end true.
		ListLoadListener pages = (code, page, end, list) -> got = new Object[] { code, page, end, list };
		model.searchApps(1, "", pages);
		Object[] r = await();
		assertEquals(Arrays.asList(0, 1, false), Arrays.asList(r[0], r[1], r[2]));
		assertEquals(Arrays.asList("Speed Kart", "Sky Runner", "Farm Town", "Dragon Quest Lite", "Sky Runner CN"),
				names((List) r[3]));
		model.searchApps(2, "", pages);
		r = await();
		assertEquals(Arrays.asList(0, 2, true), Arrays.asList(r[0], r[1], r[2]));
		assertEquals(Arrays.asList("Puzzle Pop", "Star War Online"), names((List) r[3]));
		// The category keyword narrows the catalogue to two entries, which fit on page 1, so end
		// is already true there.
		model.searchApps(1, "休闲", pages);
		r = await();
		assertEquals(true, r[2]);
		assertEquals(Arrays.asList("Farm Town", "Puzzle Pop"), names((List) r[3]));

		TaskListCallback days = (code, next, total, list) -> got = new Object[] { code, next, total, list };
		// Page 0 of the server list returns next 1 and total 4 in two day groups, whose timestamps
		// differ by 86400 seconds, one day; the second group's first entry carries three image
		// URLs.
		model.fetchServerList(0, days);
		r = await();
		assertEquals(Arrays.asList(0, 1, 4), Arrays.asList(r[0], r[1], r[2]));
		List<TimestampedList> groups = (List<TimestampedList>) r[3];
		assertEquals(2, groups.size());
		assertEquals(86400, groups.get(1).timestamp - groups.get(0).timestamp);
		assertEquals(Arrays.asList("Dragon Quest Lite", "Speed Kart"), names(groups.get(0).items));
		AppDataModel open = (AppDataModel) groups.get(1).items.get(0);
		assertEquals("Star War Online", open.serverInfo.appName);
		assertEquals(3, open.serverInfo.imageUrls.length);
		// On page 1, next comes back as 0, with one entry.
		model.fetchServerList(1, days);
		r = await();
		assertEquals(Arrays.asList(0, 0, 4), Arrays.asList(r[0], r[1], r[2]));
		assertEquals(1, ((List) r[3]).size());

		AppDetailListener detail = (code, item) -> got = new Object[] { code, item };
		// The detail carries its category, two channels with channel 1 current, an announcement
		// linking to app 2, and an APK URL whose size must equal the stub's file on disk.
		model.fetchAppDetail(1, detail);
		r = await();
		AppDetail d = (AppDetail) r[1];
		assertEquals(0, r[0]);
		assertEquals("Sky Runner", d.appName);
		assertEquals("动作", d.category.name);
		assertEquals(2, d.channels.length);
		assertEquals(1, d.currentChannel.id);
		assertEquals("x8zs://app?id=2", ((Announcement) d.announcements.get(0)).url);
		assertTrue(d.url.endsWith("/files/sky-runner.apk"));
		assertEquals(new File("stubs/data/files/sky-runner.apk").length(), d.size);
		// Runs the worker's queued work before the model is asked for the package the detail call
		// brought in.
		TestSupport.runOnWorker(null);
		assertEquals(1, model.findAppByPackage("com.example.skyrunner").serverInfo.appId);
		// An unknown id gives code 404 and a null item, not an exception.
		model.fetchAppDetail(99, detail);
		r = await();
		assertEquals(Arrays.asList(404, null), Arrays.asList(r));
	}

	@Test
	public void serverApiCallsReachStub() throws Exception {
		// Carousel and keyword callbacks take only the list, while the hot-list callback also
		// takes a code; the third hot entry is marked not linkable.
		api.fetchCarousel(list -> got = new Object[] { list });
		ApkInfo banner = (ApkInfo) ((List) await()[0]).get(0);
		assertEquals("x8zs://app?id=1", banner.linkUrl);
		assertTrue(banner.imageUrl.endsWith("/files/banner-1.png"));
		api.fetchHotAcc((code, list) -> got = new Object[] { code, list });
		Object[] r = await();
		assertEquals(0, r[0]);
		AppSummary last = (AppSummary) ((List) r[1]).get(2);
		assertFalse(last.linkable);
		assertEquals("Speed Kart", ((AppSummary) ((List) r[1]).get(1)).appName);
		api.fetchSearchKeywords(list -> got = new Object[] { list });
		ServerApi.SearchKeywordItem hot = (ServerApi.SearchKeywordItem) ((List) await()[0]).get(0);
		assertEquals("Runner", hot.keyword);
		assertEquals(1, hot.hintType);

		FeedbackInfo info = new FeedbackInfo();
		info.type = 3;
		// nanoTime makes the content unique, so the last stored feedback can be matched to this
		// run and not to an earlier one.
		info.content = "crash on start " + System.nanoTime();
		api.sendFeedback(new DeviceInfo(), info, code -> got = new Object[] { code });
		assertEquals(0, await()[0]);
		JSONArray feedback = stored("feedback");
		assertEquals(info.content, feedback.getJSONObject(feedback.length() - 1).getJSONObject("feedback").getString("content"));
	}

	@Test
	public void serverDownGivesFailureForms() throws Exception {
		// With the stub down, every callback gets a non-zero code or a null list; the search still
		// echoes page 1 with end false.
		TestSupport.down();
		model.searchApps(1, "", (code, page, end, list) -> got = new Object[] { code, page, end, list });
		Object[] r = await();
		assertNotEquals(0, r[0]);
		assertEquals(Arrays.asList(1, false, null), Arrays.asList(r[1], r[2], r[3]));
		model.fetchServerList(0, (code, next, total, list) -> got = new Object[] { code, list });
		r = await();
		assertNotEquals(0, r[0]);
		assertNull(r[1]);
		model.fetchAppDetail(1, (code, item) -> got = new Object[] { code, item });
		r = await();
		assertNotEquals(0, r[0]);
		assertNull(r[1]);
		api.fetchHotAcc((code, list) -> got = new Object[] { code, list });
		r = await();
		assertNotEquals(0, r[0]);
		assertNull(r[1]);
		api.fetchCarousel(list -> got = new Object[] { list });
		assertNull(await()[0]);
		api.fetchSearchKeywords(list -> got = new Object[] { list });
		assertNull(await()[0]);
		api.sendFeedback(new DeviceInfo(), new FeedbackInfo(), code -> got = new Object[] { code });
		assertNotEquals(0, await()[0]);
		// The synchronous calls fail too: fetchGamesFilter returns null and report returns a
		// non-zero code.
		assertNull(api.fetchGamesFilter());
		assertNotEquals(0, api.report(new DeviceInfo(), new RuleInfo()));
	}

	@Test
	public void filterRefreshReplacesAndSaves() throws Exception {
		// Starts from the bundled default filter, which blacklists com.android.*, so the test can
		// see the refresh replace it.
		model.gameFilter = model.loadDefaultFilter();
		assertTrue(model.gameFilter.blackPkgs.contains("com.android.*"));
		model.requestFilterRefresh();
		// Runs the queued refresh; afterwards both the live filter and the one reloaded from file
		// must match the stub's filter.json, parsed the same way a server answer is.
		TestSupport.runOnWorker(null);
		GamesFilter server = ServerApi.parseGamesFilter(
				new String(Files.readAllBytes(new File("stubs/data/filter.json").toPath()), StandardCharsets.UTF_8));
		GamesFilter saved = model.loadFilterFromFile();
		for (GamesFilter f : new GamesFilter[] { model.gameFilter, saved }) {
			assertEquals(Arrays.asList("Sky Runner*"), f.whiteNames);
			assertEquals(server.blackPkgs, f.blackPkgs);
			assertEquals(server.supportPkgs, f.supportPkgs);
			assertEquals(server.unsupportNames, f.unsupportNames);
		}
	}

	@Test
	public void reportAndRulesReachStub() throws Exception {
		// A unique reason picks this run's report out of those the stub has stored; the device
		// uuid sent must match AppUtils.getDeviceInfo.
		String reason = "reason " + System.nanoTime();
		model.requestReport("com.example.farmtown", "2.0.5", "sig", reason);
		TestSupport.runOnWorker(null);
		JSONArray reports = stored("reports?kind=report");
		JSONObject last = reports.getJSONObject(reports.length() - 1);
		assertEquals(reason, last.getJSONObject("rule").getString("reason"));
		assertEquals("com.example.farmtown", last.getJSONObject("rule").getString("packageName"));
		assertEquals(AppUtils.getDeviceInfo(TestSupport.context()).uuid, last.getJSONObject("device").getString("uuid"));

		// fetchUpdateInfo answers synchronously: for Sky Runner 1.2.0 it gives versionCode 1, name
		// 3.0 and the plug-in URL, and iconUrl holds the plug-in's MD5 in hex, compared with a
		// digest of the stub's file.
		AppInfo run = model.fetchUpdateInfo("com.example.skyrunner", "1.2.0", "md5");
		assertEquals(1, run.versionCode);
		assertEquals("3.0", run.name);
		assertTrue(run.url.endsWith("/files/speed-plugin.apk"));
		byte[] plugin = Files.readAllBytes(new File("stubs/data/files/speed-plugin.apk").toPath());
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(plugin), hex(run.iconUrl));
		// For Speed Kart, version 4.7 gets versionCode 2, while 4.6 gets versionCode 1 and a null
		// URL.
		assertEquals(2, model.fetchUpdateInfo("com.example.speedkart", "4.7", "").versionCode);
		AppInfo none = model.fetchUpdateInfo("com.example.speedkart", "4.6", "");
		assertEquals(1, none.versionCode);
		assertNull(none.url);

		// For Sky Runner the inject answer is versionCode 2, with the application class in
		// packageName and the main activity in certMd5; a package with no rule gets versionCode 1
		// and a null packageName.
		AppPackageInfo inject = model.fetchInjectInfo("com.example.skyrunner", "1.2.0", "md5");
		assertEquals(2, inject.versionCode);
		assertEquals("com.example.skyrunner.App", inject.packageName);
		assertEquals("com.example.skyrunner.MainActivity", inject.certMd5);
		AppPackageInfo noRule = model.fetchInjectInfo("com.example.farmtown", "2.0.5", "md5");
		assertEquals(1, noRule.versionCode);
		assertNull(noRule.packageName);
	}

	/**
	 * Turns hex text into bytes, two digits each: "0aff" gives {10, -1}, because 255 cast to byte
	 * is -1. An odd last digit is dropped, and any non-hex pair throws NumberFormatException.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
