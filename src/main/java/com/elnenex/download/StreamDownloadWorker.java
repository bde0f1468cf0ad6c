/*
 * Copies the whole body of one open response into the task's local file in block-sized chunks.
 * Each chunk is checked with the task before it is written, and progress is recorded after. It
 * runs after connect gets a 200 and ends by reporting completion, restarting the download, or
 * reporting a failure.
 */
package com.elnenex.download;

import com.elnenex.util.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 单线程下载：把整个响应流写入本地文件
 */
final class StreamDownloadWorker implements Runnable {
    final DownloadWorker worker;

    StreamDownloadWorker(DownloadWorker worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        InputStream stream = null;
        // A new DataBlock, not one from the pool, used as the read buffer. Its start and end move
        // forward by each written chunk.
        DataBlock block = new DataBlock();
        int length = block.data.length;
        FileOutputStream output = null;
        try {
            // Opened without append, so the file is written from its first byte.
            output = new FileOutputStream(this.worker.downloader.localPath);
            stream = this.worker.connection.getInputStream();
            int read = 0;
            long written = 0L;
            int filled = 0;

            // When the stream ends, the body still runs once with read at -1 and writes any partly
            // filled buffer. The loop condition then ends the loop.
            while (this.worker.running && read >= 0) {
                read = stream.read(block.data, filled, length - filled);
                if (read > 0) {
                    if (this.worker.downloader.firstAttempt) {
                        this.worker.downloader.clearFirstAttempt();
                    }

                    filled += read;
                    if (filled < length) {
                        continue;
                    }
                } else if (read == 0) {
                    continue;
                }

                this.worker.downloader.addSessionBytes(filled);
                // A failed check asks the task to retry and drops this chunk without writing it.
                if (!this.worker.downloader.isStarting() || !this.worker.downloader.checkHeadMd5(block.start, block.end, block.data)) {
                    this.worker.downloader.retryNow();
                    return;
                }

                output.write(block.data, 0, filled);
                written += (long) filled;
                // The tracker's offset is the total written so far.
                this.worker.downloader.progressTracker.setOffset(written);
                block.start += (long) filled;
                block.end += (long) filled;
                this.worker.downloader.addDownloadedBytes(filled);
                filled = 0;
            }

            // Ending without completion is reported as an error. If nothing was written in
            // pendingWriteSettle mode (the HEAD probe has no body), the file is deleted instead and
            // a worker starts again with a GET.
            if (this.worker.downloader.progressTracker.isComplete()) {
                this.worker.downloader.onComplete();
                return;
            }

            if (this.worker.downloader.progressTracker.getContiguousOffset() == 0L && this.worker.downloader.pendingWriteSettle) {
                this.worker.downloader.clearPendingWriteSettle();
                this.worker.downloader.deleteFile();
                this.worker.downloader.sendWorkerFinished();
                return;
            }

            this.worker.downloader.onWorkerFailed(new StopDownloadException(314, ""));
        } catch (Exception e) {
            // The last response code becomes the mirror error. I/O errors are wrapped with code
            // 308, and other exceptions are passed on unchanged.
            this.worker.downloader.mirrorErrorCode = this.worker.responseCode;
            if (e instanceof IOException) {
                this.worker.downloader.onWorkerFailed(new StopDownloadException(308, e));
            } else {
                this.worker.downloader.onWorkerFailed(e);
            }
        } finally {
            AppUtils.closeQuietly(stream);
            AppUtils.closeQuietly(output);
            this.worker.disconnect();
        }
    }
}
