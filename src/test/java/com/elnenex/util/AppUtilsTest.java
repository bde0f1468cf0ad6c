package com.elnenex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnenex.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AppUtils helpers the app uses. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zip(String... names) throws IOException {
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		return zip;
	}

	@Test
	public void readsWritesCopiesAndUnzips() throws Exception {
		String a = tmp.getRoot() + "/a.bin";
		AppUtils.writeFileBytes(a, "hello".getBytes());
		assertArrayEquals("hello".getBytes(), AppUtils.readFileBytes(a));
		assertArrayEquals("hi".getBytes(), AppUtils.readAllBytes(new ByteArrayInputStream("hi".getBytes())));
		File copy = new File(tmp.getRoot(), "copy.bin");
		assertTrue(AppUtils.copyFile(new File(a), copy));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(copy.toPath()));
		assertFalse(new File(copy + ".tmp").exists());
		assertFalse(AppUtils.copyFile(new File(tmp.getRoot(), "none"), copy));

		File out = tmp.newFolder("out");
		assertTrue(AppUtils.unzip(out + "/", zip("top.txt", "res/values/b.xml").getPath()));
		assertEquals("res/values/b.xml", new String(Files.readAllBytes(new File(out, "res/values/b.xml").toPath())));
		assertTrue(new File(out, "top.txt").isFile());
		// an entry reaching out of the folder is refused
		File inner = tmp.newFolder("x", "y");
		assertFalse(AppUtils.unzip(inner + "/", zip("../evil.txt").getPath()));
		assertFalse(new File(inner.getParentFile(), "evil.txt").exists());
	}

	@Test
	public void md5JsonAndLists() throws Exception {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", AppUtils.getStringMd5("abc"));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", AppUtils.getBytesMd5("abc".getBytes()));

		List list = new ArrayList();
		AppUtils.jsonArrayToList(new JSONArray("[\"a\",\"b\"]"), list);
		assertEquals(Arrays.asList("a", "b"), list);
		JSONArray arr = new JSONArray();
		AppUtils.listToJsonArray(list, arr);
		assertEquals("[\"a\",\"b\"]", arr.toString());
		assertEquals("a|b", AppUtils.joinList(list, "|"));
		assertEquals(list, AppUtils.splitToList("a|b", "\\|"));
		assertTrue(AppUtils.splitToList("", "\\|").isEmpty());
		assertTrue(AppUtils.listsEqual(list, Arrays.asList("a", "b")));
		assertFalse(AppUtils.listsEqual(list, Arrays.asList("a", null)));
		assertFalse(AppUtils.listsEqual(list, null));
		assertTrue(AppUtils.isListEmpty(null) && AppUtils.isListEmpty(new ArrayList()));
	}

	@Test
	public void formatSizeAndErrorCode() {
		assertEquals("0B", AppUtils.formatSize(0));
		assertEquals("1023.00B", AppUtils.formatSize(1023));
		assertEquals("1.50K", AppUtils.formatSize(1536));
		assertEquals("5.00M", AppUtils.formatSize(5L << 20));
		assertEquals(2, AppUtils.getErrorCode(new UnknownHostException("x")));
		assertEquals(7, AppUtils.getErrorCode(new IOException("/a: open failed: EACCES (Permission denied)")));
		assertEquals(8, AppUtils.getErrorCode(new IOException("write failed: ENOSPC (No space left on device)")));
		assertEquals(10, AppUtils.getErrorCode(new IOException("open failed: EBUSY (Device or resource busy)")));
		assertEquals(255, AppUtils.getErrorCode(new IOException()));
	}

	@Test
	public void downloadFileChecksMd5() throws Exception {
		byte[] data = TestSupport.BIG;
		String url = TestSupport.serve("f.bin", data);
		File dest = new File(tmp.getRoot(), "f.apk");
		assertTrue(AppUtils.downloadFile(url, dest.getPath(), AppUtils.getBytesMd5(data)));
		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
		File bad = new File(tmp.getRoot(), "bad.apk");
		assertFalse(AppUtils.downloadFile(url, bad.getPath(), "00000000000000000000000000000000"));
		assertFalse(bad.exists() || new File(bad + ".tmp").exists());
		assertFalse(AppUtils.downloadFile(url + "x", bad.getPath(), null));
	}
}
