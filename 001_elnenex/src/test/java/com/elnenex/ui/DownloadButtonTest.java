package com.elnenex.ui;

import static com.elnenex.ui.UiTestSupport.str;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elnenex.R;
import com.elnenex.TestBackend;
import com.elnenex.model.AppDetail2;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.ui.view.AppStateButton;
import com.elnenex.widget.DownloadProgressButton;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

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
	private SlowServer slow;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		model = UiTestSupport.freshModel();
		slow = new SlowServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		slow.stop();
	}

	/** The catalogue app with this id as the model holds it, its file served by the held server. */
	private AppDataModel serverApp(int id, String pkg, String file) throws Exception {
		model.fetchServerApps(id, (error, detail) -> { });
		TestBackend.waitFor(() -> model.findAppByPackage(pkg) != null);
		AppDataModel app = model.findAppByPackage(pkg);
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
		TestBackend.waitFor(() -> app.task != null && app.task.status == 2 && app.task.progress > 0
				&& app.task.progress < 100 && str(R.string.downloading).equals(button.getText().toString()));
		button.performClick();
		TestBackend.waitFor(() -> app.task.status == 3 && str(R.string.resume).equals(button.getText().toString()));
		slow.open();
		button.performClick();
		TestBackend.waitFor(() -> app.task.status == 5 && str(R.string.install).equals(button.getText().toString()));
		button.performClick();
		Intent flow = shadowOf(activity).getNextStartedActivity();
		assertEquals(InstallOrInjectFlowActivity.class.getName(), flow.getComponent().getClassName());
		assertEquals(3, flow.getIntExtra("action", 0));
		assertEquals(app.task.taskId, flow.getIntExtra("task_id", 0));
	}

	@Test
	public void detailButtonFollowsTheTaskAndRetriesAFailedDownload() throws Exception {
		AppDetailActivity a = AppDetailTest.open(4);
		DownloadProgressButton button = a.findViewById(R.id.download);
		TestBackend.waitFor(() -> a.contentView.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.download), button.getText().toString());
		AppDataModel app = model.findAppByPackage("com.example.farmtown");
		app.serverInfo.url = slow.url() + "/farm-town.apk";
		button.performClick();
		TestBackend.waitFor(() -> app.task != null && app.task.status == 2 && app.task.progress > 0
				&& (app.task.progress + "%").equals(button.getText().toString()));
		assertEquals(DownloadProgressButton.STATE_DOWNLOADING, button.getState());
		button.performClick();
		TestBackend.waitFor(() -> str(R.string.resume).equals(button.getText().toString()));
		assertEquals(DownloadProgressButton.STATE_PAUSED, button.getState());
		slow.fail = true;
		slow.open();
		button.performClick();
		TestBackend.waitFor(() -> app.task.status == 4 && str(R.string.please_retry).equals(button.getText().toString()));
		assertEquals(DownloadProgressButton.STATE_PAUSED, button.getState());
		slow.fail = false;
		button.performClick();
		TestBackend.waitFor(() -> app.task != null && app.task.status == 5
				&& str(R.string.install).equals(button.getText().toString()));
		assertEquals(DownloadProgressButton.STATE_NORMAL, button.getState());
	}

	@Test
	public void installedX8OrUnsupportedAppOpensFromItsButton() throws Exception {
		UiTestSupport.install("com.example.starwar", "Star War");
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

	/**
	 * Serves a 1 MB file in byte ranges (206). While held, only ranges that start at 0 are
	 * answered; the others wait until open(). With fail set every request gets 500.
	 */
	static final class SlowServer {
		final byte[] body = new byte[1 << 20];
		final Semaphore gate = new Semaphore(0);
		volatile boolean held = true;
		volatile boolean fail;
		final HttpServer server;

		SlowServer() throws IOException {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				String range = exchange.getRequestHeaders().getFirst("Range");
				System.out.println("DBG req " + exchange.getRequestMethod() + " " + range + " fail=" + fail + " held=" + held);
				if (fail) {
					exchange.sendResponseHeaders(500, -1);
					exchange.close();
					return;
				}
				int start = 0;
				int end = body.length - 1;
				if (range != null) {
					String[] r = range.substring("bytes=".length()).split("-", -1);
					start = Integer.parseInt(r[0]);
					end = r[1].isEmpty() ? end : Math.min(end, Integer.parseInt(r[1]));
				}
				if (start > 0 && held) {
					gate.acquireUninterruptibly();
				}
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
				exchange.sendResponseHeaders(range == null ? 200 : 206, "HEAD".equals(exchange.getRequestMethod()) ? -1 : end - start + 1);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body, start, end - start + 1);
				} catch (IOException e) {
					// the client went away
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}

		String url() {
			return "http://localhost:" + server.getAddress().getPort();
		}

		void open() {
			held = false;
			gate.release(100);
		}

		void stop() {
			open();
			server.stop(0);
		}
	}
}
