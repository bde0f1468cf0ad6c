/*
 * Downloads a file over HTTP for a DownloadTask, either as one stream or as several byte-range
 * requests running at once. connect probes the URL first and acts on the response code: on 200 it
 * hands the open connection to a StreamDownloadWorker, and on 206 it calls startMultiThread, which
 * submits one to four range workers. Each range worker's run takes segments from the task's
 * progressTracker and asks for them with a Range header. readRange then fills pooled DataBlocks
 * and submits them to the task's blockStore. All workers share the task's activeUrl, which
 * redirects and retries overwrite, and each worker stops at its next check once its running flag
 * is cleared.
 */
package com.elnenex.download;

import android.text.TextUtils;

import com.elnenex.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * 多线程下载模式下，每个分片对应一个工作线程
 *
 */
final class DownloadWorker implements Runnable {
    /**
     * The owning task. All workers read and write its URLs, counters, tracker, block pool and
     * worker list directly.
     */
    final DownloadTask downloader;

    // To disconnect connection when download is cancelled
    HttpURLConnection connection;
    /**
     * Code of the latest response, reported as the mirror error when this worker gives up.
     */
    int responseCode;
    Future future;
    /**
     * -1 for the probing worker and 0 to 3 for range workers. It is passed to nextSegment to pick
     * this worker's segments.
     */
    private int threadIndex;
    private int retryCount;
    boolean running;

    /**
     * Only marks the worker as stopped. An open connection and a blocking read are left as they
     * are.
     */
    static void stop(DownloadWorker worker) {
        worker.running = false;
    }

    /**
     * Passing true interrupts the worker's thread if it is running. A worker that has finished, or
     * that was never submitted, is skipped.
     */
    static void cancel(DownloadWorker worker) {
        if (worker.future != null && !worker.future.isDone()) {
            worker.future.cancel(true);
        }
    }

    public DownloadWorker(DownloadTask downloader) {
        this.downloader = downloader;
        retryCount = 0;
        running = true;
        threadIndex = -1;
    }

    private DownloadWorker(DownloadTask downloader, int threadIndex) {
        this.downloader = downloader;
        this.retryCount = 0;
        this.running = true;
        this.threadIndex = threadIndex;
    }

    /**
     * The field is set to null so repeated calls do nothing, because readRange and the error path
     * in run can both close the same request.
     */
    final void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public final void run() {
        retryCount = 0;
        while (running) {
            try {
                try {
                    // Declared once per pass, so the limit of five redirects covers every segment
                    // fetched in that pass and starts again after a retry.
                    int redirectCount = 0;
                    while (running) {
                        //从progressTracker获取当前线程下载分片数据
                        ByteRange byteRange = downloader.progressTracker.nextSegment(threadIndex);
                        if (byteRange == null) {
                            if (!downloader.progressTracker.isComplete()) {
                                //尚未全部完成，回收未完成的分片后重新获取
                                downloader.progressTracker.recyclePending();
                                continue;
                            }
                            return;
                        }
                        long rangeStart;
                        long rangeEnd;
                        while (true) {
                            // Each segment gets a new request to activeUrl, which a redirect seen
                            // by any worker may have changed.
                            connection = (HttpURLConnection) downloader.activeUrl.openConnection();
                            if (downloader.backupUrl != null) {
                                connection.setRequestProperty("Host", downloader.backupUrl.getHost());
                            }
                            configureConnection(connection);
                            rangeStart = byteRange.start;
                            rangeEnd = byteRange.end;
                            // Segment ends are exclusive and HTTP ranges are inclusive, so a
                            // segment from 0 to 262144 asks for bytes=0-262143.
                            connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (rangeEnd - 1));
                            responseCode = connection.getResponseCode();

                            // Only 206 is accepted here. A 200, or any code other than 301 and
                            // 302, ends this request with error 303.
                            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                                break;
                            }
                            boolean isRedirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP;
                            if (!isRedirect || redirectCount >= 5) {
                                throw new StopDownloadException(
                                        303
                                        ,"responseCode error in multi-thread downloading,responseCode:" + responseCode
                                );
                            }
                            String location = connection.getHeaderField("Location");
                            // Location is resolved against the current URL, so a relative path
                            // works. The new URL is shared with the other workers.
                            downloader.activeUrl = new URL(downloader.activeUrl, location);
                            disconnect();
                            ++redirectCount;
                        }

                        // false means the worker was stopped or the task rejected a block, and the
                        // worker then ends without a retry.
                        if (!readRange(rangeStart, rangeEnd)) {
                            disconnect();
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt that reaches here starts a new pass if the worker is still
                    // running. It does not use up a retry.
                    continue;
                }
            } catch (Exception e) {
                // The failed request's connection is closed before any retry opens a new one.
                disconnect();
                //若出现错误进行重试，最多重试5次
                if (running) {
                    if (retryWait()) {
                        continue;
                    }
                    // After the fifth retry, the last response code and the exception go to the
                    // task, and the worker ends.
                    downloader.mirrorErrorCode = responseCode;
                    downloader.onWorkerFailed(e);
                }
            }
            break;
        }
    }

    final void startMultiThread() {
        disconnect();

        int threadCount;
        {
            long notDownLoaded = downloader.totalSize - downloader.downloadedBytes;
            // Clamped so that a downloaded count above the total gives one thread rather than a
            // negative count.
            if(notDownLoaded < 0){
                notDownLoaded = 0;
            }
            // 每256KB剩余数据分配一个线程，至少1个，最多4个
            threadCount = (int) (notDownLoaded / 262144L);
            threadCount = Math.max(threadCount, 1);
            threadCount = Math.min(threadCount, 4);
        }

        // An existing list is cleared rather than replaced, so afterwards it holds only the
        // workers made by this call.
        if(downloader.workers == null){
            downloader.workers = new ArrayList<>(threadCount);
        }else{
            downloader.workers.clear();
        }
        for (int i = 0; i < threadCount; ++i) {
            DownloadWorker downloadWorker = new DownloadWorker(downloader, i);
            downloadWorker.future = downloader.submitTask(downloadWorker);
            downloader.workers.add(downloadWorker);
        }
        downloader.scheduleWrite();
    }

    /**
     * 下载出错时的重试策略
     * @return true表示重新下载，false表示不再重试
     */
    private boolean retryWait(){
        // The delay grows by 2 s per retry up to 10 s, so retries 1 to 5 sleep 2, 4, 6, 8 and 10
        // s. A sixth failure returns false without sleeping.
        if(++retryCount > 5){
            return false;
        }
        int sleepMillis = Math.min(
                10000
                , 2000 * retryCount
        );
        //第一次出错不切换URL
        if(retryCount == 1){
            ;
        }
        //第2、3次出错，切回主URL
        else if(retryCount <= 3){
            downloader.activeUrl = downloader.primaryUrl;
        }
        //3次以上同样切回主URL
        else if(retryCount > 3){
            downloader.activeUrl = downloader.primaryUrl;
        }
        // An interrupt during the sleep only cuts the wait short, and the retry still goes ahead.
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    static void configureConnection(HttpURLConnection connection) throws ProtocolException {
        // Redirects are not followed automatically, so the workers can count them and share the
        // new URL. Identity encoding keeps the received bytes equal to the file bytes that the
        // Range offsets count.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "NineGameClient/android");
        connection.setRequestMethod("GET");
    }

    final boolean isDownloadableContentType() {
        boolean downloadable = false;
        if (this.connection != null) {
            String contentType = this.connection.getContentType();
            // A missing or empty type passes, and a type containing any listed word fails:
            // application/octet-stream passes, while text/html and image/png do not. With no
            // connection the result is false.
            if (TextUtils.isEmpty(contentType) || !contentType.contains("application/javascript")
                    && !contentType.contains("application/x-javascript") && !contentType.contains("image")
                    && !contentType.contains("text") && !contentType.contains("audio") && !contentType.contains("video")) {
                downloadable = true;
            }
        }

        return downloadable;
    }

    private boolean readRange(long rangeStart, long rangeEnd) throws StopDownloadException, InterruptedException {
        InputStream stream = null;
        try {
            // When the server's own Content-Range parses, it replaces the requested range.
            ByteRange contentRange = this.parseContentRange();
            if (contentRange != null) {
                rangeStart = contentRange.start;
                rangeEnd = contentRange.end;
            }

            stream = this.connection.getInputStream();
            int bytesRead = 0;

            while (this.running) {
                // Moves the start past the previous block. bytesRead is zero before the first
                // block and after waiting for a free block.
                rangeStart += bytesRead;
                DataBlock block = this.downloader.blockStore.acquire();
                // When the pool has no free block, the loop tries again until one is free or the
                // worker is stopped.
                if (block == null) {
                    bytesRead = 0;
                    continue;
                }

                byte[] data = block.data;
                int length = data.length;
                bytesRead = 0;

                int read;
                // Fills the block until it is full, the stream ends with -1 or the worker stops. A
                // read of 0 just tries again.
                do {
                    read = stream.read(data, bytesRead, length - bytesRead);
                    if (read > 0) {
                        if (this.downloader.firstAttempt) {
                            this.downloader.clearFirstAttempt();
                        }

                        bytesRead += read;
                    }
                } while (read >= 0 && bytesRead < length && this.running);

                // These bytes count toward the session even if the block is dropped later.
                this.downloader.addSessionBytes(bytesRead);
                long blockEnd = bytesRead + rangeStart;
                // Clamps to the range end. With rangeStart 1,000,000, rangeEnd 1,010,000 and 16384
                // bytes read, blockEnd is 1,016,384 and becomes 1,010,000.
                if (blockEnd > rangeEnd) {
                    blockEnd = rangeEnd;
                }

                block.setRange(rangeStart, blockEnd);
                // A stopped worker's block belongs to a run that is over (its pool is replaced):
                // it is dropped.
                if (!this.running) {
                    return false;
                }
                // The task must still be starting and checkHeadMd5 must accept the block.
                // Otherwise the task is asked to retry, the block goes back to the pool and the
                // worker ends.
                if (!this.downloader.isStarting() || !this.downloader.checkHeadMd5(block.start, block.end, block.data)) {
                    this.downloader.retryNow();
                    this.downloader.blockStore.recycle(block);
                    return false;
                }

                // A block the store does not take goes back to the pool.
                if (!this.downloader.blockStore.submit(block)) {
                    this.downloader.blockStore.recycle(block);
                }

                // The segment is finished at the end of the stream or when the range end is
                // reached.
                if (read < 0 || blockEnd == rangeEnd) {
                    break;
                }
            }

            return true;
        } catch (Exception e) {
            // Other errors become code 305, which run treats as a failure and retries. An
            // interrupt returns true, so the worker moves on to its next segment.
            if (!(e instanceof InterruptedException)) {
                throw new StopDownloadException(305, e.getMessage());
            }
            return true;
        } finally {
            AppUtils.closeQuietly(stream);
            this.disconnect();
        }
    }

    final long getContentRangeLength() throws StopDownloadException {
        // Reads the total length after the last slash, so bytes 0-127/5000 gives 5000. A missing
        // header gives 0, and a total that is not a number, such as *, ends with code 301.
        String contentRange = this.connection.getHeaderField("Content-Range");
        long length = 0L;
        if (contentRange != null) {
            try {
                length = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1));
            } catch (Exception e) {
                throw new StopDownloadException(301, "Content-Range parse 0");
            }
        }

        return length;
    }

    private ByteRange parseContentRange() {
        String contentRange = this.connection.getHeaderField("Content-Range");
        if (contentRange != null) {
            try {
                // bytes 0-127/5000 gives start 0 and end 128, made exclusive by adding one. Any
                // parse failure returns null.
                ByteRange byteRange = new ByteRange(
                        Long.parseLong(
                                contentRange.substring(1 + contentRange.indexOf(' '), contentRange.indexOf('-'))),
                        1L + Long.parseLong(contentRange.substring(1 + contentRange.indexOf('-'), contentRange.indexOf('/'))));
                return byteRange;
            } catch (Exception e) {
            }
        }

        return null;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    /**
     * 建立首次连接，根据响应码选择单线程或多线程下载，最多尝试5次
     */
    static void connect(DownloadWorker worker) throws StopDownloadException, IOException {
        // Each attempt opens a new request to activeUrl. If all five attempts end in continue, the
        // method returns without starting any worker.
        for (int attempt = 0; attempt < 5; attempt++) {
            DownloadTask.onWorkerEvent();
            worker.connection = (HttpURLConnection) worker.downloader.activeUrl.openConnection();
            if (worker.downloader.backupUrl != null) {
                worker.connection.setRequestProperty("Host", worker.downloader.backupUrl.getHost());
            }
            // In pendingWriteSettle mode the request is a HEAD for the first 128 bytes. It uses
            // the same settings as configureConnection except for the method.
            if (worker.downloader.pendingWriteSettle) {
                HttpURLConnection connection = worker.connection;
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "NineGameClient/android");
                connection.setRequestMethod("HEAD");
                worker.connection.setRequestProperty("Range", "bytes=0-127");
            } else {
                configureConnection(worker.connection);
            }
            worker.responseCode = worker.connection.getResponseCode();
            switch (worker.responseCode) {
                // A 200 is handled as one stream. The downloaded count is reset because the stream
                // starts at byte 0.
                case HttpURLConnection.HTTP_OK: {
                    if (!worker.isDownloadableContentType()) {
                        throw new StopDownloadException(302, "wrong content type");
                    }
                    worker.downloader.setTotalSize(worker.connection.getContentLength());
                    // A tracker size of 0 is taken as unset and gets the response size. A
                    // different saved size stops the download with 309.
                    if (worker.downloader.progressTracker.getTotalSize() == 0L) {
                        worker.downloader.progressTracker.setTotalSize(worker.downloader.totalSize);
                    } else if (worker.downloader.progressTracker.getTotalSize() != worker.downloader.totalSize) {
                        throw new StopDownloadException(309, "saved file length is not match with content length");
                    }
                    worker.downloader.resetDownloadedBytes();
                    if (worker.downloader.workers == null) {
                        worker.downloader.workers = new ArrayList<>(1);
                    } else {
                        worker.downloader.workers.clear();
                    }
                    StreamDownloadWorker streamWorker = new StreamDownloadWorker(worker);
                    worker.future = worker.downloader.submitTask(streamWorker);
                    // This worker, not the stream worker, is listed and holds the future. So stop
                    // and cancel on it reach the stream, which reads this worker's running flag.
                    worker.downloader.workers.add(worker);
                    return;
                }
                // For these codes the task's clearPendingWriteSettle is called, the request is
                // closed and another attempt is made.
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                case HttpURLConnection.HTTP_RESET:
                    worker.downloader.clearPendingWriteSettle();
                    worker.disconnect();
                    continue;
                case HttpURLConnection.HTTP_PARTIAL:
                    if (!worker.isDownloadableContentType()) {
                        throw new StopDownloadException(302, "wrong content type");
                    }
                    // The total comes from Content-Range, because the Content-Length of a 206
                    // covers only the returned part.
                    worker.downloader.setTotalSize(worker.getContentRangeLength());
                    if (worker.downloader.progressTracker.getTotalSize() == 0L) {
                        worker.downloader.progressTracker.setTotalSize(worker.downloader.totalSize);
                    } else if (worker.downloader.progressTracker.getTotalSize() != worker.downloader.totalSize) {
                        throw new StopDownloadException(309, "saved file length is not match with content length");
                    }
                    worker.startMultiThread();
                    return;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER: {
                    String location = worker.connection.getHeaderField("Location");
                    worker.downloader.activeUrl = new URL(worker.downloader.activeUrl, location);
                    worker.disconnect();
                    continue;
                }
                default:
                    // Other codes stop with 300. The exception is pendingWriteSettle mode with a
                    // cacheState other than 1, where clearPendingWriteSettle is called and the
                    // attempt is repeated.
                    if (!worker.downloader.pendingWriteSettle || worker.downloader.cacheState == 1) {
                        throw new StopDownloadException(300, "wrong response code:" + worker.responseCode);
                    }
                    worker.downloader.clearPendingWriteSettle();
                    worker.disconnect();
                    continue;
            }
        }
    }
}
