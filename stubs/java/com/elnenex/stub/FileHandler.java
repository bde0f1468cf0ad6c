package com.elnenex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the backend's file host (context "/files/"): serves the files under root with HTTP
 * Range support (206 + Content-Range). The query "norange=1" makes it ignore Range and answer 200,
 * "slow=1" sends the file at about 320 KB/s so a download can be paused half-way.
 */
final class FileHandler implements HttpHandler {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File root;

	FileHandler(File root) {
		this.root = root;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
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
}
