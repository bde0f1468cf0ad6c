package com.elnenex.directory;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.zip.ZipEntry;

/**
 * a Directory implementation which represents a zip file. This class is
 * actually a zip-folder view handler for zip file, the operation is same as
 * normal FileDirectory object
 */
public final class ZipDirectory extends AbstractDirectory {
	private java.util.zip.ZipFile zip;

	/**
	 * relative path from zip root, empty or ending with "/"
	 */
	private String prefix;

	/**
	 * @param apk
	 *            the zip file
	 * @throws DirectoryException
	 *             if an errors occurs on reading and parsing the zip file
	 */
	public ZipDirectory(File apk) {
		this(apk, "");
	}

	/**
	 * Each public instance opens its own ZipFile. Child views reuse it with a longer prefix.
	 */
	private ZipDirectory(File apk, String prefix) {
		try {
			zip = new java.util.zip.ZipFile(apk);
		} catch (IOException ex) {
			throw sneakyThrow(new DirectoryException(ex));
		}

		this.prefix = prefix;
	}

	private ZipDirectory(java.util.zip.ZipFile zip, String prefix) {
		this.zip = zip;
		this.prefix = prefix;
	}

	@Override
	protected final void loadDirs() {
		loadChildren();
	}

	@Override
	protected final void loadFiles() {
		loadChildren();
	}

	private void loadChildren() {
		files = new LinkedHashSet();
		dirs = new LinkedHashMap();

		// With prefix "res/", the entry "res/values/a.xml" becomes "values/a.xml", and its first
		// segment "values" is recorded as a child directory.
		int idx = prefix.length();
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			// The entry named exactly as the prefix is this directory itself and is skipped.
			if (!name.equals(prefix) && name.startsWith(prefix)) {
				name = name.substring(idx);
				int pos = name.indexOf('/');
				if (pos == -1) {
					if (!entry.isDirectory()) {
						files.add(name);
						continue;
					}
				} else {
					name = name.substring(0, pos);
				}

				// Many entries share a first segment. Only the first one creates the child view.
				if (!dirs.containsKey(name)) {
					ZipDirectory dir = new ZipDirectory(zip, prefix + name + "/");
					dirs.put(name, dir);
				}
			}
		}
	}

	/**
	 * throws a checked exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
