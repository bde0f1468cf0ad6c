package com.elnenex.apkbuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the builder of the APK injection engine. It injects nothing: on its own thread it
 * copies the input APK's entries to the output APK, adds the entry MARKER, and reports the
 * engine's events (1000 start, 1 per copied entry, 95 signing, 100 done; -1 when the input is
 * not a readable APK, -5 when the output cannot be written). Input and output may be one file.
 */
public final class ApkBuilder extends Thread {

	public static final String MARKER = "assets/x8/injected";

	final int taskId;
	final String inPath;
	final String outPath;
	final ApkBuilderEventListener listener;

	public ApkBuilder(int taskId, String inPath, String outPath, ApkBuilderEventListener listener) {
		super("ApkBuilder-" + taskId);
		this.taskId = taskId;
		this.inPath = inPath;
		this.outPath = outPath;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onEvent(taskId, 0, 1000);
		ZipFile in;
		try {
			in = new ZipFile(inPath);
		} catch (IOException e) {
			listener.onEvent(taskId, 0, -1);
			return;
		}
		File out = new File(outPath);
		File tmp = new File(outPath + ".tmp");
		try {
			out.getAbsoluteFile().getParentFile().mkdirs();
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp));
			try {
				int count = in.size();
				int done = 0;
				byte[] buf = new byte[8192];
				for (Enumeration e = in.entries(); e.hasMoreElements();) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					done++;
					if (MARKER.equals(entry.getName())) {
						continue;
					}
					zos.putNextEntry(new ZipEntry(entry.getName()));
					InputStream is = in.getInputStream(entry);
					for (int n; (n = is.read(buf)) > 0;) {
						zos.write(buf, 0, n);
					}
					is.close();
					zos.closeEntry();
					listener.onEvent(taskId, done * 90 / count, 1);
				}
				listener.onEvent(taskId, 95, 95);
				zos.putNextEntry(new ZipEntry(MARKER));
				zos.write(Integer.toString(taskId).getBytes());
				zos.closeEntry();
			} finally {
				zos.close();
				in.close();
			}
			if (!tmp.renameTo(out)) {
				throw new IOException("rename failed: " + out);
			}
		} catch (IOException e) {
			tmp.delete();
			listener.onEvent(taskId, 0, -5);
			return;
		}
		listener.onEvent(taskId, 100, 100);
	}
}
