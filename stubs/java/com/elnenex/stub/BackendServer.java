package com.elnenex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend server: a small HTTP server on the JDK's own com.sun.net.httpserver,
 * bound to the loopback address. "/files/" serves the files under dataDir/files with HTTP Range
 * support (206 + Content-Range; the query "norange=1" makes it ignore Range and answer 200, "slow=1"
 * sends it at about 320 KB/s so a download can be paused half-way), "/api/" is the catalogue
 * (CatalogueHandler).
 */
public final class BackendServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final HttpServer server;
	private final ExecutorService executor;

	private BackendServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	public static BackendServer start(int port, File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		final File files = new File(dataDir, "files");
		server.createContext("/files/", exchange -> serveFile(exchange, files));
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

	private static void serveFile(HttpExchange exchange, File root) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring("/files/".length());
			File file = new File(root, name);
			if (name.isEmpty() || name.contains("..") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String query = exchange.getRequestURI().getQuery();
			boolean noRange = query != null && query.contains("norange=1");
			boolean slow = query != null && query.contains("slow=1");
			long length = file.length();
			long start = 0;
			long end = length - 1;
			String range = exchange.getRequestHeaders().getFirst("Range");
			Matcher m = range == null || noRange ? null : RANGE.matcher(range.trim());
			boolean partial = m != null && m.matches();
			if (partial) {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) {
					end = Math.min(end, Long.parseLong(m.group(2)));
				}
				if (start > end) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
					exchange.sendResponseHeaders(416, -1);
					return;
				}
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
			if (!noRange) {
				exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
			}
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			long count = end - start + 1;
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			if (head) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
			}
			exchange.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (count == 0 ? -1 : count));
			if (head || count == 0) {
				return;
			}
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
				in.seek(start);
				byte[] buf = new byte[16384];
				while (count > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, count));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					count -= n;
					if (slow) {
						Thread.sleep(50);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			exchange.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
		BackendServer server = start(port, dataDir);
		System.out.println("Stub backend on http://localhost:" + server.port() + " serving " + dataDir.getAbsolutePath());
	}
}
