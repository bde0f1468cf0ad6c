package com.elnenex.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Task methods run on the given looper's thread, so state changes sent as messages happen one at a
 * time.
 */
final class DownloadHandler extends Handler {
    final DownloadTask downloader;

    DownloadHandler(DownloadTask downloader, Looper looper) {
        super(looper);
        this.downloader = downloader;
    }

    @Override
    public final void handleMessage(Message message) {
        try {
            // Codes 1 to 10 each call one task method. Code 6 reads arg1, and code 8 requires obj
            // to be a Throwable.
            switch(message.what) {
                case 1:
                    this.downloader.startWorker();
                    break;
                case 2:
                    this.downloader.handleStart();
                    break;
                case 3:
                    this.downloader.handlePause();
                    break;
                case 4:
                    this.downloader.handleProgress();
                    break;
                case 5:
                    this.downloader.handleCancel();
                    break;
                case 6:
                    this.downloader.handleChunk(message.arg1);
                    break;
                case 7:
                    this.downloader.handleStop();
                    break;
                case 8:
                    this.downloader.dispatchError((Throwable) message.obj);
                    break;
                case 9:
                    this.downloader.handleComplete();
                    break;
                case 10:
                    this.downloader.switchMirror();
                    break;
                default:
                    Log.e(DownloadTask.class.getName(), "default msg error. msg=" + message.toString());
            }

            super.handleMessage(message);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(DownloadTask.class.getName(), e.getMessage());
            }
        }

    }
}
