/*
 * Runs DownloadManager end to end against files served by TestSupport's stub server, with listener
 * callbacks counted by Events. Tasks are started with startTask on DownloadRecords that name an
 * id, URL and destination. Each test polls with await until the listener reports completion, pause
 * or error, then checks the callback counts and compares the file on disk byte for byte with the
 * served data. The cases cover ranged and unranged serving, pausing and resuming from the .dat
 * record beside the file, head MD5 and tail CRC checks that force a second run, and a missing file
 * and an unreachable server.
 */
package com.elnenex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnenex.TestSupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** DownloadManager against the stub server's file serving: both paths, pause/resume, checks, errors. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	/**
	 * Served as a.bin before every test; every completed download must equal it.
	 */
	static final byte[] DATA = TestSupport.BIG;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void serveData() throws IOException {
		TestSupport.serve("a.bin", DATA);
	}

	private static String url(String name) throws IOException {
		return TestSupport.serve(name, null);
	}

	/**
	 * Atomic counters and volatile fields, because the callbacks are written while the test thread
	 * polls them in await.
	 */
	static class Events implements DownloadListener {
		final AtomicInteger starts = new AtomicInteger();
		final AtomicInteger progress = new AtomicInteger();
		final AtomicInteger pauses = new AtomicInteger();
		final AtomicInteger completes = new AtomicInteger();
		volatile long total;
		volatile Throwable error;
		volatile int code;

		public void onStart() { starts.incrementAndGet(); }
		/**
		 * Keeps the size reported with the latest progress so assertComplete can check it equals
		 * DATA.length.
		 */
		public void onProgress(long done, long size, int speed) { total = size; progress.incrementAndGet(); }
		public void onError(Throwable e, int mirrorErrorCode) { code = mirrorErrorCode; error = e; }
		public void onPause() { pauses.incrementAndGet(); }
		public void onComplete() { completes.incrementAndGet(); }
	}

	private DownloadRecord record(int id, String url, File dest) {
		DownloadRecord r = new DownloadRecord();
		r.id = id;
		r.appUrl = url;
		r.appDestPath = dest.getPath();
		return r;
	}

	/** Waits in real time while moving the emulated clock, so the engine's delayed retries fire. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 6000 rounds: about a minute of real sleep and 3000 s of emulated time at
		// 500 ms per round.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 6000);
			ShadowSystemClock.advanceBy(Duration.ofMillis(500));
			Thread.sleep(10);
		}
	}

	/**
	 * Demands no error, at least one start and one progress callback, and a file identical to
	 * DATA.
	 */
	private static void assertComplete(Events e, File f) throws IOException {
		assertNull(e.error);
		assertTrue(e.starts.get() >= 1 && e.progress.get() >= 1);
		assertEquals(DATA.length, e.total);
		assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void downloadsThroughSegmentsAndSingleStream() throws Exception {
		DownloadManager manager = new DownloadManager("test");
		Events segmented = new Events();
		Events single = new Events();
		File f1 = tmp.newFile("segmented.apk");
		// f1 already exists, empty, while f2 doesn't exist yet, so both kinds of destination are
		// covered.
		File f2 = new File(tmp.getRoot(), "single.apk");
		assertTrue(manager.startTask(record(1, url("a.bin"), f1), segmented));
		assertTrue(manager.startTask(record(2, url("a.bin?norange=1"), f2), single));
		await(() -> segmented.completes.get() == 1 && single.completes.get() == 1);
		assertComplete(segmented, f1);
		assertComplete(single, f2);
		// The ranged download ran through without restarting.
		assertEquals(1, segmented.starts.get());
	}

	@Test
	public void pauseThenResumeFromSavedRecord() throws Exception {
		TestSupport.serve("p.bin", DATA);
		DownloadManager manager = new DownloadManager("test");
		Events events = new Events();
		File f = new File(tmp.getRoot(), "p.apk");
		manager.startTask(record(3, url("p.bin?slow=1"), f), events);
		// a repeated start keeps the running task
		assertTrue(manager.startTask(record(3, url("p.bin?slow=1"), f), events));
		// pauses once the first block is on disk
		await(() -> f.length() >= 65536 && startsWith(f));
		// Pausing once the first 64 KiB are confirmed leaves a record with both finished and
		// missing ranges.
		manager.pauseTask(3);
		await(() -> events.pauses.get() == 1);
		assertEquals(1, events.starts.get());

		// The resume record is the destination path plus .dat.
		DownloadConfig cfg = DownloadConfig.open(f.getPath() + ".dat");
		assertTrue(cfg.readFromFile());
		cfg.close();
		assertEquals(DATA.length, cfg.fileSize);
		// the bytes the record counts as done are changed on the server: a resume must not fetch them
		byte[] changed = DATA.clone();
		int done = 0;
		// Every byte below lastOffset that lies outside the record's missing segments is XORed and
		// counted in done.
		for (int i = 0; i < cfg.lastOffset; i++) {
			boolean missing = false;
			for (ByteRange r : cfg.segments) {
				missing |= i >= r.start && i < r.end;
			}
			if (!missing) {
				changed[i] ^= 0x5A;
				done++;
			}
		}
		// The pause must have left work on both sides: at least the first block done and the file
		// not complete.
		assertTrue(done >= 65536 && done < DATA.length);
		TestSupport.serve("p.bin", changed);

		// Completion is awaited on the first task's listener, not on the one passed here.
		assertTrue(manager.startTask(record(3, url("p.bin?slow=1"), f), new Events()));
		await(() -> events.completes.get() == 1);
		// The file must match the original DATA, since any done byte fetched again would carry the
		// changed value.
		assertComplete(events, f);
	}

	/**
	 * True only once the file's first 65536 bytes equal DATA's; a shorter file makes readFully
	 * throw and counts as false.
	 */
	private static boolean startsWith(File f) {
		try {
			byte[] head = new byte[65536];
			try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(f, "r")) {
				in.readFully(head);
			}
			return java.util.Arrays.equals(head, java.util.Arrays.copyOf(DATA, 65536));
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void wrongHeadMd5OrTailCrcDownloadsAgain() throws Exception {
		DownloadManager manager = new DownloadManager("test");
		Events md5 = new Events();
		Events crc = new Events();
		Events good = new Events();
		File f1 = new File(tmp.getRoot(), "md5.apk");
		File f2 = new File(tmp.getRoot(), "crc.apk");
		File f3 = new File(tmp.getRoot(), "good.apk");
		// r1 carries a head MD5 the test expects to fail.
		DownloadRecord r1 = record(4, url("a.bin"), f1);
		r1.hashSize = 1;
		r1.headMd5 = "00000000000000000000000000000000";
		// A head MD5 of "0" passes the head check (see EngineRulesTest), so r2 can only fail on
		// its tail CRC.
		DownloadRecord r2 = record(5, url("a.bin"), f2);
		r2.hashSize = 1;
		r2.headMd5 = "0";
		r2.tailCrc = "1";
		// r3's values are the real MD5 of DATA's first 1024 bytes and the CRC32 of its last 1024,
		// so it passes both checks.
		DownloadRecord r3 = record(6, url("a.bin"), f3);
		r3.hashSize = 1;
		r3.headMd5 = HashUtils.md5(DATA, 1024);
		r3.tailCrc = HashUtils.crc32(java.util.Arrays.copyOfRange(DATA, DATA.length - 1024, DATA.length), 1024);
		manager.startTask(r1, md5);
		manager.startTask(r2, crc);
		manager.startTask(r3, good);
		await(() -> md5.completes.get() == 1 && crc.completes.get() == 1 && good.completes.get() == 1);
		assertComplete(md5, f1);
		assertComplete(crc, f2);
		assertComplete(good, f3);
		// a failed check restarts the download once
		assertEquals(2, md5.starts.get());
		assertEquals(2, crc.starts.get());
		assertEquals(1, good.starts.get());
	}

	@Test
	public void missingFileOrDeadServerEndsInError() throws Exception {
		DownloadManager manager = new DownloadManager("test");
		Events missing = new Events();
		Events dead = new Events();
		manager.startTask(record(7, url("none.bin"), new File(tmp.getRoot(), "none.apk")), missing);
		// Nothing answers on this local port, so the connection itself fails.
		manager.startTask(record(8, "http://localhost:1/a.bin", new File(tmp.getRoot(), "dead.apk")), dead);
		await(() -> missing.error != null && dead.error != null);
		assertTrue(missing.error instanceof StopDownloadException);
		// mFinalStatus is private, so it is read by reflection.
		Field status = StopDownloadException.class.getDeclaredField("mFinalStatus");
		status.setAccessible(true);
		assertEquals(300, status.getInt(missing.error));
		// The HTTP status of the missing file reaches onError as mirrorErrorCode.
		assertEquals(404, missing.code);
		assertTrue(dead.error instanceof IOException);
		assertEquals(0, missing.completes.get() + dead.completes.get());
	}
}
