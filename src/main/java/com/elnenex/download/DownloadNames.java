package com.elnenex.download;

import java.net.URL;

/**
 * Names and ids for download tasks: the file name taken from a URL and a stable task id.
 */
public final class DownloadNames {

    /**
     * The last segment of the URL's path, e.g. "http://host/files/a.apk?x=1" gives "a.apk"; null
     * when the URL has no file name.
     */
    public static String getFileName(String url) {
        try {
            String path = new URL(url).getPath();
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            return name.isEmpty() ? null : name;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The same source (a URL or a package name) and path always give the same non-negative id.
     */
    public static int generateTaskId(String source, String path) {
        return (source + "|" + path).hashCode() & Integer.MAX_VALUE;
    }
}
