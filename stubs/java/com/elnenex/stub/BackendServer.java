package com.elnenex.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server: a small HTTP server on the JDK's own com.sun.net.httpserver,
 * bound to the loopback address. "/files/" serves the files under dataDir/files (FileHandler),
 * "/api/" is the catalogue (CatalogueHandler).
 */
public final class BackendServer {

	private final HttpServer server;
	private final ExecutorService executor;

	private BackendServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	public static BackendServer start(int port, File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/files/", new FileHandler(new File(dataDir, "files")));
		server.createContext("/api/", new CatalogueHandler(dataDir));
		ExecutorService executor = Executors.newFixedThreadPool(16);
		server.setExecutor(executor);
		server.start();
		return new BackendServer(server, executor);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
		BackendServer server = start(port, dataDir);
		System.out.println("Stub backend on http://localhost:" + server.port() + " serving " + dataDir.getAbsolutePath());
	}
}
