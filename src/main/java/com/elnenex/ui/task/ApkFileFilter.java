/*
 * Filters a directory listing down to names ending in ".apk"; the match is case-sensitive, so a
 * name ending in ".APK" is left out.
 */
package com.elnenex.ui.task;

import java.io.File;
import java.io.FilenameFilter;

final class ApkFileFilter implements FilenameFilter {
    final LoadBackupsTask task;

    ApkFileFilter(LoadBackupsTask task) {
        this.task = task;
    }

    final public boolean accept(File dir, String name) {
        return name.endsWith(".apk");
    }
}
