package com.elnenex.ui;

import android.content.Context;
import android.view.View;

import com.elnenex.R;
import com.elnenex.TestBackend;
import com.elnenex.model.X8DataModel;
import com.elnenex.widget.X8Dialog;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Shared set-up of the screen tests: a fresh data model per test, installed apps, dialogs. */
public final class UiTestSupport {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the model's worker finish what earlier tests queued, then starts a model for this test. */
	public static X8DataModel freshModel() throws Exception {
		TestBackend.resetModel();
		// what X8Application does at start
		X8DataModel model = X8DataModel.getInstance(context());
		model.requestRefresh();
		model.requestFilterRefresh();
		model.requestTaskReload();
		onWorker();
		return model;
	}

	/**
	 * Drops this test's model so that the next test's app start does not load into it while rows
	 * of this test still watch it.
	 */
	public static void dropModel() throws Exception {
		TestBackend.runOnWorker(null);
		TestBackend.setStatic(X8DataModel.class, "instance", null);
	}

	/** Waits until the model's worker has run everything queued so far, then idles the main looper. */
	public static void onWorker() throws Exception {
		TestBackend.runOnWorker(null);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Like TestBackend.waitFor, but moves the emulated clock too: the download engine paces its
	 * progress reports and retries by it.
	 */
	public static void waitMoving(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 2000) {
				throw new AssertionError("timed out");
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** The catalogue app with this id as the model holds it once its detail has loaded. */
	public static X8DataModel.AppDataModel catalogueApp(X8DataModel model, int id, String pkg) throws Exception {
		model.fetchServerApps(id, (error, detail) -> { });
		TestBackend.waitFor(() -> model.findAppByPackage(pkg) != null);
		return model.findAppByPackage(pkg);
	}

	public static X8Dialog dialog() {
		return (X8Dialog) ShadowDialog.getLatestDialog();
	}

	public static String dialogTitle() {
		return ((android.widget.TextView) dialog().findViewById(R.id.title)).getText().toString();
	}

	public static String text(View root, int id) {
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks the left or right button (R.id.left / R.id.right) of the latest dialog. */
	public static void click(int buttonId) {
		dialog().findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static String str(int id, Object... args) {
		return context().getString(id, args);
	}

	public static final int LEFT = R.id.left;
	public static final int RIGHT = R.id.right;

	/**
	 * Serves a 1 MB file in byte ranges (206). While held, only ranges that start at 0 are
	 * answered; the others wait until open(). With fail set every request gets 404.
	 */
	public static final class SlowServer {
		final byte[] body = new byte[1 << 20];
		final Semaphore gate = new Semaphore(0);
		volatile boolean held = true;
		public volatile boolean fail;
		final HttpServer server;

		public SlowServer() throws IOException {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				String range = exchange.getRequestHeaders().getFirst("Range");
				if (fail) {
					exchange.sendResponseHeaders(404, -1);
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

		public String url() {
			return "http://localhost:" + server.getAddress().getPort();
		}

		public void open() {
			held = false;
			gate.release(100);
		}

		public void stop() {
			open();
			server.stop(0);
		}
	}
}
