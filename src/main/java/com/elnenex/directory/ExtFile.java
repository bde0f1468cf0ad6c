package com.elnenex.directory;

import java.io.File;

/**
 * a extension of a java File which can access files and folders in zip archive.
 */
public class ExtFile extends File {

	/**
	 * instance a Directory object from this file/folder
	 */
	private Directory mDirectory;

	/**
	 * @param path
	 *            the file
	 */
	public ExtFile(String path) {
		super(path);
	}

	/**
	 * @return the Directory object represents the folder structure of this
	 *         object
	 * @throws DirectoryException
	 */
	public final Directory getDirectory() {
		// Built on first use and cached. A path that is not a directory is opened as a zip, so a
		// missing file fails here with an undeclared DirectoryException.
		if (mDirectory == null) {
			if (isDirectory()) {
				mDirectory = new FileDirectory(this);
			} else {
				mDirectory = new ZipDirectory(this);
			}
		}

		return mDirectory;
	}
}
