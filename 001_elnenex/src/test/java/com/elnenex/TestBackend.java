package com.elnenex;

import com.elnenex.stub.BackendServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Starts the stub backend once per test JVM on a free loopback port and points the app at it. */
public final class TestBackend {

	private static BackendServer server;

	public static synchronized String start() throws Exception {
		if (server == null) {
			server = BackendServer.start(0, new File("stubs/data"));
		}
		String url = "http://localhost:" + server.port();
		System.setProperty("elnenex.server", url);
		return url;
	}

	/** Points the app at a loopback port where nothing listens. */
	public static void down() {
		System.setProperty("elnenex.server", "http://localhost:1");
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
