/*
 * Checks that a DownloadConfig resume record can be rebuilt three ways: from an old fixed-layout
 * .cfg file written by oldCfg, from a last_snapshot JSON row in the downloads.db table, and from
 * its own file after writeToFile. Each test builds a config with DownloadConfig.create on a
 * temporary path and fills it through one of those loaders. It then compares fileSize, lastOffset
 * and the segment list with what was written.
 */
package com.elnenex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elnenex.app.X8Application;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resume record: its own file, an old fixed-layout .cfg and a downloads.db row. */
@RunWith(RobolectricTestRunner.class)
public class DownloadConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the old layout: an 8-byte header whose last byte is the number of ranges
	 * (pairs.length / 2), then size and offset as longs, then each start and end as a long, so the
	 * file is 24 + 8 × pairs.length bytes.
	 */
	private static File oldCfg(File f, long size, long offset, long... pairs) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(24 + pairs.length * 8);
		b.put(new byte[] {0x01, 0x2C, 0, 0, 0, 0, 0, (byte) (pairs.length / 2)});
		b.putLong(size).putLong(offset);
		for (long p : pairs) {
			b.putLong(p);
		}
		Files.write(f.toPath(), b.array());
		return f;
	}

	@Test
	public void restoresFromOldCfg() throws Exception {
		// Two ranges, [0, 600000) and [700000, 800000), in a 1,000,000-byte file resumed at
		// 800,000.
		File cfg = oldCfg(tmp.newFile("a.cfg"), 1_000_000, 800_000, 0, 600_000, 700_000, 800_000);
		DownloadConfig c = DownloadConfig.create(tmp.getRoot() + "/a.dat");
		assertTrue(c.recoverFromOldCfg(cfg.getPath()));
		assertEquals(1_000_000, c.fileSize);
		assertEquals(800_000, c.lastOffset);
		assertEquals(300, c.duration);
		// ranges longer than 256 KiB are cut into 256 KiB pieces
		assertEquals("[[0, 262144), [262144, 524288), [524288, 600000), [700000, 800000)]", c.segments.toString());

		// A range ending at 2000 in a 1000-byte file is refused.
		File bad = oldCfg(tmp.newFile("b.cfg"), 1000, 1000, 0, 2000);
		assertFalse(DownloadConfig.create(tmp.getRoot() + "/b.dat").recoverFromOldCfg(bad.getPath()));
		// A file of 80 zero bytes is refused too.
		File big = tmp.newFile("c.cfg");
		Files.write(big.toPath(), new byte[80]);
		assertFalse(DownloadConfig.create(tmp.getRoot() + "/c.dat").recoverFromOldCfg(big.getPath()));
	}

	@Test
	public void restoresFromDownloadsDbRow() {
		SQLiteDatabase db = X8Application.getInstance().openOrCreateDatabase("downloads.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE downloads (uri TEXT, last_snapshot TEXT)");
		ContentValues row = new ContentValues();
		row.put("uri", "http://host/a.apk");
		// The second lost segment has no end and is left out, so only [100, 200) comes back.
		row.put("last_snapshot", "{\"lastOffset\":500,\"fileLength\":1000,\"lostSegments\":[{\"start\":100,\"end\":200},{\"start\":1}]}");
		db.insert("downloads", null, row);
		db.close();

		DownloadConfig c = DownloadConfig.create(tmp.getRoot() + "/d.dat");
		assertTrue(c.loadFromDb("http://host/a.apk"));
		assertEquals("http://host/a.apk", c.url);
		assertEquals(500, c.lastOffset);
		assertEquals(1000, c.fileSize);
		assertEquals("[[100, 200)]", c.segments.toString());
		// No row has this uri, so loading fails.
		assertFalse(DownloadConfig.create(tmp.getRoot() + "/e.dat").loadFromDb("http://host/other.apk"));
	}

	@Test
	public void savedRecordReadsBack() {
		String path = tmp.getRoot() + "/f.dat";
		DownloadConfig c = DownloadConfig.create(path);
		// Non-ASCII characters in the URL must survive the write and the read.
		c.url = "http://host/\u6e38\u620f.apk";
		c.fileSize = 5000;
		c.lastOffset = 4000;
		c.segments.add(new ByteRange(100, 300));
		c.verifyInfo = new VerifyInfo();
		c.verifyInfo.headMd5 = "abc";
		c.verifyInfo.tailCrc = "42";
		// The record is written and closed before DownloadConfig.open reads it back from the same
		// path.
		assertTrue(c.writeToFile());
		c.close();

		DownloadConfig r = DownloadConfig.open(path);
		assertTrue(r.readFromFile());
		assertEquals("http://host/\u6e38\u620f.apk", r.url);
		assertEquals(5000, r.fileSize);
		assertEquals(4000, r.lastOffset);
		assertEquals("[[100, 300)]", r.segments.toString());
		assertEquals("42", r.verifyInfo.tailCrc);
		// 3800 is lastOffset 4000 less the 200 bytes of the still-missing [100, 300).
		assertTrue(r.toString().contains("downloadBytes=3800"));
		// open returns null for a path with no record file.
		assertEquals(null, DownloadConfig.open(tmp.getRoot() + "/none.dat"));
	}
}
