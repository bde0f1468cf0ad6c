package com.elnenex.directory;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * a Directory implementation which represents a real directory
 */
public final class FileDirectory extends AbstractDirectory {
	private File dir;

	/**
	 * @param dir
	 *            the directory object
	 * @throws DirectoryException
	 */
	public FileDirectory(File dir) {
		if (dir.isDirectory()) {
			this.dir = dir;
		} else {
			// Throws the checked DirectoryException without declaring it, so the constructor
			// signature stays unchecked.
			throw sneakyThrow(new DirectoryException("file must be a directory: " + dir));
		}
	}

	@Override
	protected final void loadDirs() {
		loadChildren();
	}

	@Override
	protected final void loadFiles() {
		loadChildren();
	}

	/**
	 * Fills files and dirs in one pass, so loading either one loads both. Anything that is not a
	 * plain file is treated as a sub directory.
	 */
	private void loadChildren() {
		files = new LinkedHashSet();
		dirs = new LinkedHashMap();

		// An unreadable directory lists nothing, and so lists as empty.
		File[] childs = dir.listFiles();

		for (int i = 0; childs != null && i < childs.length; i++) {
			File file = childs[i];
			if (file.isFile()) {
				files.add(file.getName());
			} else {
				try {
					dirs.put(file.getName(), new FileDirectory(file));
				} catch (Exception ex) {
					// the constructor throws DirectoryException without declaring it
					if (!(ex instanceof DirectoryException)) {
						// Only DirectoryException is swallowed, which drops a child that is
						// neither a file nor a directory. Any other failure propagates.
						throw ex;
					}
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
