/*
 * Checked exception pairing a final status code with a message or cause; only the message
 * constructor logs.
 */
package com.elnenex.download;

import android.util.Log;

class StopDownloadException extends Exception {

    private final int mFinalStatus;

    public StopDownloadException(int finalStatus, String message) {
        super(message);
        Log.d("StopDownloadException", "Download#StopDownloadException - new - " + message);
        mFinalStatus = finalStatus;
    }

    public StopDownloadException(int finalStatus, Throwable throwable) {
        super(throwable);
        mFinalStatus = finalStatus;
    }

}
