/*
 * Checks that ExtFile's directory lists every file by its relative path, both for an unpacked
 * folder and for a zip read as an APK. Both cases compare against the same sorted set, so listing
 * order does not matter. The zip case also checks that a missing file fails with
 * DirectoryException.
 */
package com.elnenex.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ExtFile lists every file with its relative path, for a folder and for a zip/APK. */
public class ExtFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Set<String> EXPECTED = new TreeSet<>(Arrays.asList(
			"AndroidManifest.xml", "classes.dex", "res/values/strings.xml", "res/drawable/icon.png", "META-INF/CERT.RSA"));

	@Test
	public void listsFolder() throws Exception {
		File root = tmp.newFolder("apk");
		for (String name : EXPECTED) {
			File f = new File(root, name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), name.getBytes());
		}
		// An empty folder is added to show that directories themselves are not listed, only files.
		new File(root, "res/empty").mkdirs();
		assertEquals(EXPECTED, new TreeSet<>(new ExtFile(root.getPath()).getDirectory().listFiles()));
	}

	@Test
	public void listsZip() throws Exception {
		File zip = tmp.newFile("a.apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// An explicit directory entry, which must not appear in the listing. The other entries
			// have no entries for their parent folders.
			out.putNextEntry(new ZipEntry("res/"));
			for (String name : EXPECTED) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		assertEquals(EXPECTED, new TreeSet<>(new ExtFile(zip.getPath()).getDirectory().listFiles()));
		try {
			new ExtFile(tmp.getRoot() + "/missing.apk").getDirectory();
			fail();
		} catch (Exception e) {
			// The exception's exact class is compared, so a subclass of DirectoryException would
			// fail the check.
			assertEquals(DirectoryException.class, e.getClass());
		}
	}
}
