/*
 * Lazily loads a directory's own files and child directories through the two subclass hooks, then
 * builds flattened listings from them. listFiles prefixes each child's listed files with the
 * child's key and "/", recursing through every level. getDirectoryMap does the same for directory
 * keys when recursion is requested.
 */
package com.elnenex.directory;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * a Directory implementation which lists the files of itself and of its
 * sub directories
 */
public abstract class AbstractDirectory implements Directory {
	/**
	 * sub directories
	 */
	protected Map dirs;
	/**
	 * sub files
	 */
	protected Set files;

	@Override
	public final Set listFiles() {
		if (files == null) {
			loadFiles();
		}
		// Copying keeps the cached set unchanged while child paths are added: own "a.txt" plus
		// child "res" listing "x.xml" gives "a.txt" and "res/x.xml".
		Set actualFiles = new LinkedHashSet(files);

		Set<Map.Entry<String, Directory>> dirs = getChildDirs().entrySet();
		for (Map.Entry<String, Directory> dir : dirs) {
			Set<String> subFiles = dir.getValue().listFiles();
			for (String file : subFiles) {
				actualFiles.add(dir.getKey() + "/" + file);
			}
		}

		return actualFiles;
	}

	private Map getChildDirs() {
		return getDirectoryMap(false);
	}

	private Map getDirectoryMap(boolean recursive) {
		if (dirs == null) {
			loadDirs();
		}

		if (!recursive) {
			return dirs;
		}

		Map actualDirs = new LinkedHashMap(dirs);

		Set<Map.Entry<String, Directory>> childDirs = getChildDirs().entrySet();
		for (Map.Entry<String, Directory> childDir : childDirs) {
			// Each child must be an AbstractDirectory for this cast; child "res" with grandchild
			// "drawable" adds the key "res/drawable".
			Set<Map.Entry<String, Directory>> grandChildDirs = ((AbstractDirectory) childDir.getValue()).getDirectoryMap(
					true).entrySet();
			for (Map.Entry<String, Directory> grandChildDir : grandChildDirs) {
				actualDirs.put(childDir.getKey() + "/" + grandChildDir.getKey(),
						grandChildDir.getValue());
			}
		}
		return actualDirs;
	}

	/**
	 * load child files
	 */
	protected abstract void loadFiles();

	/**
	 * load child dirs
	 */
	protected abstract void loadDirs();
}
