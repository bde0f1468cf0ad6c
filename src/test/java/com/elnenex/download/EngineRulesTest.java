/*
 * Checks, without a network, the pieces the download engine builds on. These are
 * SegmentScheduler's splitting, hand-out and completion accounting, DownloadWorker's Content-Range
 * parsing over a stub connection, and DownloadTask's head MD5 and size checks. They also include
 * HashUtils' MD5 and CRC32 strings and BlockOffsetComparator's ordering of DataBlocks.
 */
package com.elnenex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a download rests on: segment split, Content-Range, size/md5 checks, hashes, write order. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

	@Test
	public void splitsIntoSegmentsAndTracksCompletion() {
		SegmentScheduler s = new SegmentScheduler();
		s.setTotalSize(1_000_000);
		// A 1,000,000-byte file splits into three 262,144-byte pieces and a last one of 213,568,
		// handed out one per worker index.
		assertEquals("[0, 262144)", s.nextSegment(0).toString());
		assertEquals("[262144, 524288)", s.nextSegment(1).toString());
		assertEquals("[524288, 786432)", s.nextSegment(2).toString());
		assertEquals("[786432, 1000000)", s.nextSegment(3).toString());
		// all allocated: a worker gets its own unfinished range again, others get none
		assertEquals("[0, 262144)", s.nextSegment(0).toString());
		assertNull(s.nextSegment(5));

		s.completeSegment(new ByteRange(0, 65536));
		// The expected value is the total less every byte not yet completed: 1,000,000 − 934,464 =
		// 65,536 after the first 64 KiB.
		assertEquals(1_000_000 - 196608 - 262144 * 2 - 213568, s.getContiguousOffset());
		s.completeSegment(new ByteRange(65536, 262144));
		s.completeSegment(new ByteRange(262144, 524288));
		s.completeSegment(new ByteRange(786432, 1_000_000));
		assertFalse(s.isComplete());
		// Again the total less the one range still open, [524288, 786432): 737,856.
		assertEquals(1_000_000 - 262144, s.getContiguousOffset());
		// an unfinished range goes back to pending and is handed out first
		s.recyclePending();
		assertEquals("[524288, 786432)", s.nextSegment(1).toString());
		s.completeSegment(new ByteRange(524288, 786432));
		assertTrue(s.isComplete());

		SegmentScheduler restored = new SegmentScheduler();
		restored.setTotalSize(1_000_000);
		restored.setOffset(800_000);
		restored.restoreSegments(Arrays.asList(new ByteRange(100, 200)));
		// The restored missing range comes first, then everything from the offset to the end as
		// one piece, since 200,000 is under 256 KiB.
		assertEquals("[100, 200)", restored.nextSegment(0).toString());
		assertEquals("[800000, 1000000)", restored.nextSegment(0).toString());
		// 799,900: the 800,000 offset less the 100 missing bytes.
		assertEquals(1_000_000 - 100 - 200_000, restored.getContiguousOffset());
	}

	/**
	 * Builds a worker whose connection answers only Content-Range; the other abstract methods are
	 * no-ops, so nothing is opened.
	 */
	private static DownloadWorker worker(String contentRange) throws Exception {
		DownloadWorker w = new DownloadWorker(null);
		w.connection = new HttpURLConnection(new URL("http://localhost/")) {
			public String getHeaderField(String name) {
				return "Content-Range".equalsIgnoreCase(name) ? contentRange : null;
			}
			public void disconnect() {}
			public boolean usingProxy() { return false; }
			public void connect() {}
		};
		return w;
	}

	/**
	 * parseContentRange is private and reached by reflection.
	 */
	private static Object range(DownloadWorker w) throws Exception {
		Method m = DownloadWorker.class.getDeclaredMethod("parseContentRange");
		m.setAccessible(true);
		return m.invoke(w);
	}

	@Test
	public void readsContentRange() throws Exception {
		DownloadWorker w = worker("bytes 100-199/5000");
		assertEquals(5000, w.getContentRangeLength());
		// the range end is made exclusive
		assertEquals("[100, 200)", range(w).toString());
		assertEquals(0, worker(null).getContentRangeLength());
		assertNull(range(worker(null)));
		assertNull(range(worker("bytes */5000")));
		try {
			worker("bytes 0-1/x").getContentRangeLength();
			fail();
		} catch (StopDownloadException e) {
			assertEquals("Content-Range parse 0", e.getMessage());
		}
	}

	/**
	 * Builds a task with only a VerifyInfo of the given type, head MD5 and expected length.
	 */
	private static DownloadTask task(int type, String md5, long length) {
		VerifyInfo v = new VerifyInfo();
		v.type = type;
		v.headMd5 = md5;
		v.length = length;
		return new DownloadTask(null, "http://localhost/a", "/tmp/a", null, v);
	}

	@Test
	public void checksHeadMd5AndSize() {
		byte[] data = java.util.Arrays.copyOf(DownloadManagerTest.DATA, 4096);
		// MD5 of the first 2048 bytes, the head window these checks hash.
		String md5 = HashUtils.md5(data, 2048);
		assertTrue(task(2, md5, 0).checkHeadMd5(0, 4096, data));
		DownloadTask wrong = task(2, "ffff", 0);
		// A block that doesn't start at offset 0 isn't checked.
		assertTrue(wrong.checkHeadMd5(4096, 8192, data));
		assertFalse(wrong.checkHeadMd5(0, 4096, data));
		assertEquals(1, wrong.errorType);
		// checked once per run
		assertTrue(wrong.checkHeadMd5(0, 4096, data));
		// a first block shorter than the window is not hashed
		assertTrue(task(2, "ffff", 0).checkHeadMd5(0, 1000, data));
		// A head MD5 of "0" is accepted as it is.
		assertTrue(task(2, "0", 0).checkHeadMd5(0, 4096, data));

		DownloadTask size = task(0, "", 5000);
		size.totalSize = 5001;
		assertFalse(size.checkSize());
		// A size mismatch fails checkSize without setting errorType.
		assertEquals(0, size.errorType);
		// An expected length of 0 accepts any size.
		DownloadTask any = task(0, "", 0);
		any.totalSize = 5001;
		assertTrue(any.checkSize());
	}

	@Test
	public void hashesAndWriteOrder() {
		byte[] abc = "abc".getBytes();
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.md5(abc, 3));
		assertEquals("891568578", HashUtils.crc32(abc, 3));
		// Asking for more bytes than the array holds, or hashing nothing, gives an empty string.
		assertEquals("", HashUtils.md5(abc, 10));
		assertEquals("", HashUtils.md5(new byte[0], 0));

		DataBlock near = new DataBlock();
		near.setRange(0, 10);
		DataBlock far = new DataBlock();
		// The far offset is above Integer.MAX_VALUE, so the order holds only if offsets are
		// compared as longs; a difference narrowed to int could flip its sign.
		far.setRange(3_000_000_000L, 3_000_000_010L);
		BlockOffsetComparator order = new BlockOffsetComparator(null);
		assertTrue(order.compare(near, far) < 0);
		assertTrue(order.compare(far, near) > 0);
	}
}
