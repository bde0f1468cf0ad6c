/*
 * Runs DownloadTask steps on the thread of the Looper it is given. Each message code becomes a
 * call on one task, so those steps run one at a time and in order on that thread.
 */
package com.elnenex.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class DownloadHandler extends Handler {
    /**
     * The task that every message acts on, fixed at construction.
     */
    final DownloadTask downloader;

    DownloadHandler(DownloadTask downloader, Looper looper) {
        super(looper);
        this.downloader = downloader;
    }

    @Override
    public final void handleMessage(Message message) {
        // An exception from a task method is caught here and does not escape handleMessage onto
        // the Looper thread. It is logged only when it carries a message.
        try {
            // Codes 1 to 10 each call one task method. Code 6, which sendWorkerStatus sends (nothing
            // calls it), runs the no-op onWorkerEvent; code 8 requires obj to be a Throwable.
            switch(message.what) {
                // Codes 1 and 7 both start a worker, and codes 2 and 4 both pause.
                case 1:
                    this.downloader.startWorker();
                    break;
                case 2:
                    this.downloader.doPause();
                    break;
                case 3:
                    this.downloader.initDownload();
                    break;
                case 4:
                    this.downloader.doPause();
                    break;
                case 5:
                    this.downloader.flushBlocks();
                    break;
                case 6:
                    DownloadTask.onWorkerEvent();
                    break;
                case 7:
                    this.downloader.startWorker();
                    break;
                case 8:
                    this.downloader.onError((Throwable) message.obj, 0);
                    break;
                case 9:
                    this.downloader.onComplete();
                    break;
                case 10:
                    this.downloader.switchMirror();
                    break;
                default:
                    // An unknown code is only logged, and the call still goes on to the base
                    // handler below.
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
