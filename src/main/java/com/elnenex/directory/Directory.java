package com.elnenex.directory;

import java.util.Set;

/**
 * the abstracted interface of the Top directory
 */

public interface Directory {
	/**
	 * list all the relative path of files in the directory
	 * 
	 * @return the list of relative path of files
	 */
	Set listFiles();
}
