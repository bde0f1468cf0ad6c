package com.elnenex.download;

public interface DownloadListener {
    void onStart();

    /**
     * Bytes so far, total bytes and the speed in bytes per second.
     */
    void onProgress(long downloadedBytes, long totalBytes, int speed);

    /**
     * mirrorErrorCode is the last HTTP response code a worker saw.
     */
    void onError(Throwable e,int mirrorErrorCode);

    void onPause();

    void onComplete();
}
