/*
 * Drives one file download on its own HandlerThread. The public calls startDownload, pause,
 * resumeDownload and cancel only post numbered Messages to a DownloadHandler bound to this
 * thread's looper, and the state field (1 = running) gates most steps after that. initDownload
 * restores or creates the .dat progress record and a SegmentScheduler, then starts a
 * DownloadWorker. Received DataBlocks collect in a BufferPool; writePendingBlocks drains them,
 * sorts them by offset, writes them into a RandomAccessFile and marks their ranges complete.
 * Progress is saved and reported on timers, the size, head-md5 and tail-crc checks each run once
 * per run, and closeResources is the shared teardown for pause, error, restart and completion.
 */
package com.elnenex.download;

import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elnenex.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 下载任务控制器，属于控制类
 */
public class DownloadTask extends HandlerThread {
    private String configPath; // .dat 存续档文件路径（= localPath + ".dat"）

    /**
     * Raw list. closeResources treats every element as a DownloadWorker, stops and cancels each
     * one, then sets the field to null. onWorkerFailed compares the failure count against its
     * size.
     */
    ArrayList workers; // 当前运行的下载 worker 列表
    BufferPool blockStore; // 数据缓存队列

    URL primaryUrl; // 主用地址
    URL backupUrl; // 备用地址
    URL activeUrl; // 当前正在使用的 URL

    String localPath; // 下载到本地的文件路径
    private String url; // 下载地址
    VerifyInfo config; // 下载校验配置（头部 md5 / 尾部 crc / 文件大小）
    DownloadConfig cacheRecord; // 存续档，下载期间维护

    private RandomAccessFile outputFile; // writePendingBlocks 写入用的本地文件

    // 进度 / 状态
    private URL previousUrl; // 切换源之前使用的 URL
    private long lastProgressTime; // 上次进度校正 / 速度采样 / 进度回调的时间戳（2s 节流）
    private long lastSaveTime; // 上次 .dat 持久化时间戳（500ms 节流）
    long lastCheckTime; // 上次检查时间戳

    /**
     * Volatile running total. addDownloadedBytes adds each written batch to it, and every 2 s and
     * on completion it is replaced by the scheduler's getContiguousOffset value.
     */
    volatile long downloadedBytes; // 已下载总字节
    long totalSize = -1L; // 文件总大小
    private long elapsedSeconds = 0L; // 累计下载秒数，写入存续档
    private long runStartTime; // 本段运行的起始时间
    private volatile long speedBytes; // 最近一次采样的速度（B/s）

    int state = 0; // 0=空闲 / 1=运行 / 2=完成 / 3=出错 / 4=暂停
    /**
     * Set right after the message is posted in resumeDownload and cancel. The value 4 stops
     * progress callbacks in addDownloadedBytes, and isActive reports the value 1.
     */
    private int phase = 0; // 外部请求：1=恢复 / 4=取消
    /**
     * initDownload resets it to 0. startWorker uses it to pick the back-off delay and stops
     * retrying after the fifth failure.
     */
    private int retryCount = 0; // 启动 worker 失败的重试次数
    /**
     * Counts bytes as they arrive through addSessionBytes rather than when they are written;
     * initDownload resets it each run.
     */
    volatile long sessionBytes = 0L; // 本段累计下载字节
    int failedWorkers; // 已失败的 worker 数
    int mirrorErrorCode; // 全部 worker 失败时上报的错误码
    boolean restarting = false; // 已切换过源重新下载
    boolean sizeChecked = false; // 文件大小已校验
    boolean headMd5Checked = false; // 头部 md5 已校验
    /**
     * When true, closeResources waits 500 ms between stopping and cancelling workers during a
     * pause. initDownload turns it back on and clearPendingWriteSettle turns it off.
     */
    boolean pendingWriteSettle = true; // 暂停关闭 worker 时需要等待写入
    private long lastWriteTime = 0L;
    boolean firstAttempt = true; // 首次尝试标志
    SpeedCounter speedCalculator = new SpeedCounter((byte) 0); // 速度统计
    int errorType = -1; // 校验失败类型：0=大小 / 1=头部 md5 / 2=尾部 crc
    String errorMessage = ""; // 校验失败描述
    int cacheState = 0; // 1=从存续档恢复，0=新建存续档

    DownloadListener listener; // 下载监听
    DownloadManager executors; // 下载线程管理对象
    DownloadHandler handler; // 任务消息处理
    private DiskSpaceChecker spaceChecker; // 磁盘空间检查节流器

    SegmentScheduler progressTracker; // 跟踪下载分段进度
    private Throwable lastError; // 最近一次上报的下载错误

    /**
     * Only stores its arguments. The thread is not started and no handler exists until
     * startDownload runs, so pause, cancel and verify depend on that call having happened first.
     */
    public DownloadTask(DownloadManager executors, String url, String localPath, DownloadListener listener, VerifyInfo config) {
        super("com.fiftyone.module.download.DownloadTask");
        this.executors = executors;
        this.listener = listener;
        this.config = config;
        this.url = url;
        this.localPath = localPath;
    }

    /**
     * Runs the task on the executor that the DownloadManager supplies, not on this HandlerThread.
     */
    Future submitTask(Runnable runnable) {
        return executors.getExecutor().submit(runnable);
    }

    void markCheckTime() {
        assert handler != null;
        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Also copies the size into the progress record, so the next writeToFile saves it.
     */
    void setTotalSize(long size) {
        totalSize = size;
        if (cacheRecord != null) {
            cacheRecord.fileSize = size;
        }
    }

    /**
     * Message codes sent to the handler: 1 start, 2 pause, 3 resume, 4 cancel, 5 write, 6 worker
     * status, 7 worker finished (start a worker again), 8 error, 9 verify, 10 retry.
     */
    void sendError(Exception e) {
        // Only posts the message; the exception travels in message.obj to the handler thread.
        Message message = Message.obtain();
        message.what = 8;
        message.obj = e;
        handler.sendMessage(message);
    }

    /**
     * 单个 worker 失败；全部 worker 都失败时才上报错误
     */
    void onWorkerFailed(Throwable e) {
        // Each failure raises the count, and onError runs only once the count reaches the size of
        // the worker list. With 3 workers, the first two failures stay silent and the third
        // reports mirrorErrorCode.
        failedWorkers++;
        if (failedWorkers >= workers.size()) {
            onError(e, mirrorErrorCode);
        }
    }

    /**
     * 校验文件头部 md5，只在从 0 偏移开始的数据上校验一次
     */
    boolean checkHeadMd5(long offset, long length, byte[] data) {
        // Runs only for the block at offset 0, only once per run, and never while restarting. With
        // config.type 4, the first 4096 bytes of data are hashed. A block shorter than 4096 bytes
        // skips the comparison but still marks the check as done. A mismatch records errorType 1
        // and returns false only on that call; every later call returns true.
        if (!headMd5Checked && !restarting && config != null && offset == 0L) {
            if (config.type > 0 && !TextUtils.isEmpty(config.headMd5) && !"0".equals(config.headMd5)
                    && length >= config.type * 1024) {
                String md5 = HashUtils.md5(data, config.type * 1024);
                if (!config.headMd5.equals(md5)) {
                    errorType = 1;
                    errorMessage = String.format("check headMd5 not passed - md5:%s,local md5:%s", config.headMd5, md5);
                    headMd5Checked = true;
                    return false;
                }
            }
            headMd5Checked = true;
        }
        return true;
    }

    /**
     * Stops the looper and drops the handler, so none of the post methods here can be used
     * afterwards.
     */
    void quitLooper() {
        getLooper().quit();
        handler = null;
    }

    /**
     * Feeds both the per-run total and the speed sampler, which addDownloadedBytes reads every 2
     * s.
     */
    void addSessionBytes(int n) {
        sessionBytes += (long) n;
        speedCalculator.addBytes(n);
    }

    void sendWorkerStatus(int status) {
        Message message = Message.obtain();
        message.what = 6;
        message.arg1 = status;
        handler.sendMessage(message);
    }

    /**
     * 暂停：关闭资源并通知监听
     */
    void doPause() {
        // State becomes 4 before closeResources so that teardown takes its pause path, which waits
        // for workers and flushes blocks that are still queued. Removing codes 10 and 7 drops any
        // pending retry or worker-restart messages.
        if (isStarting()) {
            state = 4;
            closeResources();
            if (listener != null) {
                listener.onPause();
            }
            handler.removeMessages(10);
            handler.removeMessages(7);
        }
    }

    /**
     * 写入缓存的数据块，全部完成则结束下载，否则继续调度写入
     */
    void flushBlocks() {
        // Drains with timeout 50. A result of -1 means a failure has already been reported, so
        // nothing more happens. Otherwise the written bytes are counted, and then either
        // onComplete runs or message 5 is posted again. Writing therefore loops through the
        // message queue, so pause or cancel messages can be handled in between.
        if (isStarting()) {
            int written = writePendingBlocks(50);
            if (written != -1) {
                addDownloadedBytes(written);
                if (progressTracker.isComplete()) {
                    onComplete();
                } else {
                    scheduleWrite();
                }
            }
        }
    }

    // 无操作
    static void onWorkerEvent() {}

    boolean clearPendingWriteSettle() {
        pendingWriteSettle = false;
        return false;
    }

    /**
     * Removes the partial file at localPath.
     */
    void deleteFile() {
        // The delete result is not checked.
        new File(localPath).delete();
    }

    long resetDownloadedBytes() {
        downloadedBytes = 0L;
        return 0L;
    }

    boolean clearFirstAttempt() {
        firstAttempt = false;
        return false;
    }

    /**
     * 校验文件大小，只校验一次
     */
    boolean checkSize() {
        // Returns false only on the call that first finds the mismatch, and records errorType 0 on
        // that call; after that, sizeChecked makes every call return true. Example: config.length
        // 1000 with totalSize 900 fails once, and every later call passes.
        boolean sizeOk = true;
        if (!sizeChecked) {
            // A length of 0 or less in the config skips the check. Like the md5 check, it runs
            // once per run.
            if (!restarting && config != null && config.length > 0L && config.length != totalSize) {
                errorType = 0;
                errorMessage = String.format("check size not passed - size:%d local size:%d", Long.valueOf(config.length),
                        Long.valueOf(totalSize));
                sizeChecked = true;
                sizeOk = false;
            } else {
                sizeChecked = true;
            }
        }
        return sizeOk;
    }

    void sendWorkerFinished() {
        Message message = Message.obtain();
        message.what = 7;
        handler.sendMessage(message);
    }

    void retryNow() {
        // Posts message 10 with no delay.
        postRetry(0L);
    }

    public final void setConfig(VerifyInfo verifyInfo) {
        // When a record is open, keeps the record's verifyInfo pointing at the same object.
        this.config = verifyInfo;
        if (this.cacheRecord != null) {
            this.cacheRecord.verifyInfo = this.config;
        }
    }

    /**
     * 累加已下载字节数，notify progress
     */
    public final void addDownloadedBytes(int n) {
        // Two time throttles share one clock reading. The .dat record is rewritten at most every
        // 500 ms, while the correction, speed sampling and progress callback happen at most every
        // 2 s. Example: if the last save was at 1000 ms, a call at 1300 ms skips the save and a
        // call at 1600 ms saves.
        this.downloadedBytes += n;
        long now = System.currentTimeMillis();
        // 每 500ms 持久化一次存续档
        if (this.cacheRecord != null && (now - this.lastSaveTime) >= 500L) {
            this.cacheRecord.lastOffset = this.progressTracker.getOffset();
            this.cacheRecord.segments = this.progressTracker.getAllSegments();
            this.cacheRecord.writeToFile();
            this.lastSaveTime = now;
        }
        // 每 2s 校正进度、采样速度并回调进度
        if ((now - this.lastProgressTime) >= 2000L) {
            // The summed total is replaced by the scheduler's figure, so the reported progress
            // follows the scheduler rather than the raw count of written bytes.
            long cap = progressTracker.getContiguousOffset();
            if (downloadedBytes != cap) {
                downloadedBytes = cap;
            }
            speedBytes = speedCalculator.getSpeed();
            lastProgressTime = now;
            // No callback is made once cancel has set phase 4 or once the task has left state 1.
            // The speed is narrowed to int.
            if (listener != null && isStarting() && phase != 4) {
                listener.onProgress(downloadedBytes, totalSize, (int) speedBytes);
            }
        }
    }

    /**
     * 仅有 throwable 的简便重载
     */
    private void onFailure(Throwable throwable) {
        // Reports with error code 0.
        onError(throwable, 0);
    }

    /**
     * 错误通知入口。
     * 1) 置 state = 出错，回收 worker / io
     * 2) 与上次错误文本比较
     * 3) 仅首错 / 错误文本变化时，notify listener
     *
     * @param throwable 异常 / StopDownloadException / 自定义
     * @param errorCode 错误码
     */
    final void onError(Throwable throwable, int errorCode) {
        // Only a running task reports. Because state becomes 3 at once, a second error in the same
        // run returns here. initDownload clears lastError, so the text comparison can only
        // suppress a report when initDownload fails before reaching that clearing line, for
        // example on a malformed URL. A null throwable is compared as empty text.
        if (!isStarting()) {
            return;
        }
        this.state = 3;
        closeResources();

        boolean shouldNotify = false;
        if (lastError == null) {
            this.lastError = throwable;
            shouldNotify = true;
        } else {
            String lastErrorText = lastError.toString();
            String thisError = (throwable != null) ? throwable.toString() : "";
            if (lastErrorText != null && !lastErrorText.equals(thisError)) {
                this.lastError = throwable;
                shouldNotify = true;
            }
        }

        if (listener != null && shouldNotify) {
            listener.onError(throwable, errorCode);
        }
    }

    /**
     * 開始下載（外部入口）
     * 创建 DownloadHandler 并发送 MSG_START
     */
    public final synchronized void startDownload() {
        // Starts the thread only if it is not alive, and getLooper waits until the looper exists.
        // Each call builds a new handler bound to that looper, replacing any earlier one, and then
        // posts code 1.
        if (!super.isAlive()) {
            super.start();
        }

        // 創建 handler
        handler = new DownloadHandler(this, getLooper());
        Message message = Message.obtain();
        message.what = 1; // MSG_START
        handler.sendMessage(message);
    }

    /**
     * 暫停下載
     */
    public final synchronized void pause() {
        // Posts code 2 through the handler that startDownload created.
        Message message = Message.obtain();
        message.what = 2; // MSG_PAUSE
        handler.sendMessage(message);
    }

    /**
     * 恢復下載
     */
    public final synchronized void resumeDownload() {
        // Unlike startDownload, this reuses the existing handler instead of creating one, then
        // posts code 3 and sets phase to 1.
        if (!super.isAlive()) {
            super.start();
        }

        Message message = Message.obtain();
        message.what = 3; // MSG_RESUME
        handler.sendMessage(message);
        phase = 1;
    }

    /**
     * 取消下載任務
     */
    public final synchronized void cancel() {
        // Phase 4 is set straight after code 4 is posted, and it mutes progress callbacks in
        // addDownloadedBytes.
        Message message = Message.obtain();
        message.what = 4; // MSG_CANCEL
        handler.sendMessage(message);
        phase = 4;
    }

    /**
     * Posts code 9.
     */
    final synchronized void verify() {
        Message message = Message.obtain();
        message.what = 9;
        handler.sendMessage(message);
    }

    /**
     * 调度写入任务
     */
    final void scheduleWrite() {
        // Posts code 5; flushBlocks calls this again after each partial write.
        Message message = Message.obtain();
        message.what = 5; // MSG_START_WRITE
        handler.sendMessage(message);
    }

    /**
     * 延迟重启任务
     *
     * @param delayMillis 重试延迟时间
     */
    private void postRetry(long delayMillis) {
        // Uses sendMessageDelayed, so delayMillis is in milliseconds; doPause removes these
        // pending messages.
        Message message = Message.obtain();
        message.what = 10; // MSG_RETRY
        handler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * 初始化下载，创建下载本地文件，从断点下載
     */
    final void initDownload() {
        // Runs only when the task is not already in state 1. Setting state 1 first makes
        // isStarting true for the error path and for startWorker further down.
        if (!isStarting()) {
            try {
                state = 1;
                this.primaryUrl = new URL(this.url);
                activeUrl = primaryUrl;
                lastError = null;

                // 本地文件存在时从存续档恢复，否则重建存续档
                if (cacheRecord == null) {
                    // closeResources nulls the record, so each new run rebuilds it here. If both
                    // the data file and the .dat exist, the .dat is opened and read, and it is
                    // deleted if open returns null. If the data file is missing, any stale .dat is
                    // deleted. When no record was opened, a new one is created; if the data file
                    // exists, it is filled from localPath + ".cfg", or failing that from the
                    // database by URL.
                    this.configPath = this.localPath + ".dat";

                    File file = new File(this.localPath);
                    File configFile = new File(configPath);
                    boolean fileExists = file.exists() && file.isFile();
                    if (fileExists) {
                        if (configFile.exists() && configFile.isFile()) {
                            cacheRecord = DownloadConfig.open(configPath); // 读取存续档
                            if (cacheRecord != null) {
                                cacheRecord.readFromFile();
                            } else {
                                configFile.delete();
                            }
                        }
                    } else {
                        if (configFile.exists() && configFile.isFile()) {
                            configFile.delete();
                        }
                        fileExists = false;
                    }
                    // cacheState ends as 0 whenever nothing was opened, even if create returned
                    // null.
                    if (cacheRecord == null) {
                        cacheRecord = DownloadConfig.create(configPath); // 创建存续档
                        if (cacheRecord != null && fileExists) {
                            // 先尝试旧的 .cfg 记录，失败则从数据库恢复
                            String oldCfgPath = localPath + ".cfg";
                            if (!cacheRecord.recoverFromOldCfg(oldCfgPath)) {
                                cacheRecord.loadFromDb(this.url);
                            }
                        }
                        cacheState = 0;
                    } else {
                        cacheState = 1;
                    }

                    if (cacheRecord != null) {
                        // A record's own verifyInfo takes priority over the constructor's config,
                        // while the url is refreshed on every run.
                        if (cacheRecord.verifyInfo == null) {
                            cacheRecord.verifyInfo = config;
                        }
                        cacheRecord.url = url;
                    }
                }

                if (listener != null) {
                    listener.onStart();
                }
                if (blockStore != null) {
                    blockStore = null;
                }
                // Each run gets a fresh pool, output file and space checker; "rw" mode creates the
                // file when it is absent.
                this.blockStore = new BufferPool();
                outputFile = new RandomAccessFile(localPath, "rw");
                spaceChecker = new DiskSpaceChecker();

                if (progressTracker != null) {
                    progressTracker = null;
                }
                // The scheduler is rebuilt from the record's total size, offset and finished
                // segments, and elapsedSeconds is restored so closeResources can keep adding to
                // it.
                this.progressTracker = new SegmentScheduler();
                if (cacheRecord != null) {
                    progressTracker.setTotalSize(cacheRecord.fileSize);
                    progressTracker.setOffset(cacheRecord.lastOffset);
                    progressTracker.restoreSegments(cacheRecord.segments);
                    elapsedSeconds = cacheRecord.duration;
                }

                // A download that is already finished on disk goes straight to onComplete and its
                // crc check, without starting a worker.
                if (progressTracker.isComplete()) {
                    onComplete();
                } else {
                    // The counters and the once-per-run checks are reset here, and runStartTime
                    // starts the clock that closeResources turns into elapsedSeconds.
                    this.downloadedBytes = progressTracker.getContiguousOffset();
                    sessionBytes = 0L;
                    speedCalculator.reset();
                    pendingWriteSettle = true;
                    failedWorkers = 0;
                    retryCount = 0;
                    sizeChecked = false;
                    headMd5Checked = false;
                    runStartTime = System.currentTimeMillis();
                    startWorker();
                }
            } catch (Exception e) {
                // An IOException is wrapped as code 306 and reported with error code 0; this
                // includes a MalformedURLException from a bad URL and a failure to open the file.
                // Any other exception is reported as it is, with -100.
                if (e instanceof IOException) {
                    onFailure(new StopDownloadException(306, e));
                } else {
                    onError(e, -100);
                }
            }
        }
    }

    /**
     * 校验失败后删除存续档，从主源重新下载一次
     */
    final void switchMirror() {
        // Runs once, and only while running, so a late retry cannot restart a paused or failed task.
        // Setting restarting also turns off the size, md5 and crc checks, so a second mismatch
        // cannot loop.
        if (!restarting && isStarting()) {
            // State 0 lets initDownload's guard pass and keeps closeResources off its pause path,
            // so queued blocks are not flushed. closeResources saves and drops the record, and
            // then the .dat is deleted. initDownload therefore finds the data file with no .dat
            // and builds a new record from the .cfg file or the database. previousUrl keeps the
            // URL that was active before the switch.
            state = 0;
            closeResources();
            if (progressTracker != null) {
                progressTracker = null;
            }
            previousUrl = activeUrl;
            activeUrl = primaryUrl;
            if (configPath != null) {
                new File(configPath).delete();
            }
            restarting = true;
            initDownload();
        }
    }

    /**
     * 启动下载工作线程，失败时最多重试 5 次
     */
    final void startWorker() {
        // A new worker is made on each call. If connect throws, message 7 is posted with a delay
        // of min(10000, retryCount × 2000), giving 2 s, 4 s, 6 s, 8 s and then 10 s. The sixth
        // failure in a run instead reports the worker's response code through onError.
        if (isStarting()) {
            DownloadWorker worker = new DownloadWorker(this);
            try {
                DownloadWorker.connect(worker);
            } catch (Exception e) {
                boolean retryPosted = false;
                retryCount++;
                if (retryCount <= 5) {
                    long delay = Math.min(10000, retryCount * 2000);
                    handler.sendEmptyMessageDelayed(7, delay);
                    retryPosted = true;
                }
                if (!retryPosted) {
                    onError(e, worker.getResponseCode());
                }
            }
        }
    }

    /**
     * 下载完成回调：校验尾部 crc，通过则置完成状态并通知监听，否则切换重新下载
     */
    public final void onComplete() {
        // Proceeds only for a download that is complete and not already finished. Otherwise it
        // reports error 312, which onError drops unless the task is in state 1, as with a repeat
        // call after state 2. A failed tail crc restarts the download once through switchMirror;
        // while restarting, checkCrc skips the check and passes.
        if (progressTracker != null && progressTracker.isComplete() && state != 2) {
            if (!checkCrc()) {
                switchMirror();
            } else {
                long contiguousOffset = progressTracker.getContiguousOffset();
                if (downloadedBytes != contiguousOffset) {
                    downloadedBytes = contiguousOffset;
                }
                if (cacheRecord != null) {
                    cacheRecord.lastOffset = downloadedBytes;
                    cacheRecord.segments.clear();
                }
                // State 2 is set before closeResources, so teardown neither waits nor flushes as
                // it would for a pause. Listeners then receive the final count with speed 0.
                state = 2;
                closeResources();
                if (listener != null) {
                    listener.onProgress(downloadedBytes, totalSize, 0);
                    listener.onComplete();
                }
            }
        } else {
            onError(new StopDownloadException(312, "onDownloadComplete Error"), 0);
        }
    }

    /**
     * 关闭资源：停止并释放 worker，写入剩余数据，关闭下载文件，结算时长并持久化存续档
     */
    final void closeResources() {
        // Every worker is stopped before any is cancelled, with the optional 500 ms wait in
        // between during a pause.
        if (workers != null && workers.size() > 0) {
            for (DownloadWorker worker : (ArrayList<DownloadWorker>) workers) {
                DownloadWorker.stop(worker);
            }
            // 暂停时等待 worker 结束写入
            if (isPaused() && pendingWriteSettle) {
                SystemClock.sleep(500L);
            }
            for (DownloadWorker worker : (ArrayList<DownloadWorker>) workers) {
                DownloadWorker.cancel(worker);
            }
            workers.clear();
            workers = null;
        }
        // Only a pause writes out blocks that are still queued, using timeout 0; other states skip
        // this write.
        if (isPaused()) {
            writePendingBlocks(0);
        }
        if (outputFile != null) {
            try {
                outputFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputFile = null;
        }
        if (runStartTime > 0) {
            // Adds the whole seconds of this run: for example, 65 400 ms adds 65 and the remaining
            // 400 ms is lost. Zeroing runStartTime makes a second call add nothing.
            elapsedSeconds = (System.currentTimeMillis() - runStartTime) / 1000 + elapsedSeconds;
            runStartTime = 0;
        }
        // The record is saved, closed and set to null, so the next initDownload reads it back from
        // disk.
        if (this.cacheRecord != null) {
            this.cacheRecord.duration = elapsedSeconds;
            // progressTracker is still null when the output file could not be opened on a first run.
            if (this.progressTracker != null) {
                this.cacheRecord.lastOffset = this.progressTracker.getOffset();
                this.cacheRecord.segments = this.progressTracker.getAllSegments();
            }
            this.cacheRecord.writeToFile();
            this.cacheRecord.close();
            this.cacheRecord = null;
        }
    }

    /**
     * 从缓存队列读取 block，写入到下载文件
     * 为了连续写入，需要先按偏移升序排序，然后顺序写入磁盘
     */
    final int writePendingBlocks(int timeout) {
        // Returns the bytes written, 0 when the drain yields nothing, or -1 after a failure has
        // been reported through onFailure. Sorting with BlockOffsetComparator makes the seeks move
        // forward through the file.
        int written = 0;
        List<DataBlock> list = null;
        try {
            list = blockStore.drain(timeout);
            if (list.isEmpty()) {
                return 0;
            }
            if (list.size() > 1) {
                Collections.sort(list, new BlockOffsetComparator(this));
            }
            while (!list.isEmpty()) {
                DataBlock block = list.get(0);
                int blockLen = (int) block.length();

                // 累计写入量达到阈值时检查剩余磁盘空间
                if (spaceChecker != null && spaceChecker.accumulate(blockLen)) {
                    // Reached only when spaceChecker.accumulate reports that its threshold has
                    // been reached. Free space in the file's parent folder is then compared with
                    // the scheduler's remaining bytes, and too little stops the download with 307
                    // before this block is written.
                    File localFile = new File(localPath);
                    String parentPath = localFile.getParent();
                    long total = progressTracker.getRemainingBytes();
                    if (!spaceChecker.hasEnoughSpace(parentPath, total)) {
                        onFailure(new StopDownloadException(307, "not enough free space in the filesystem"));
                        return -1;
                    }
                }

                // Each block is written at its own start offset. Its start–end range is then
                // passed to completeSegment, and the block is handed to the pool's recycle.
                outputFile.seek(block.start);
                outputFile.write(block.data, 0, blockLen);
                progressTracker.completeSegment(new ByteRange(block.start, block.end));
                blockStore.recycle(block);

                written += blockLen;
                list.remove(block);
            }
        } catch (Exception e) {
            // An IOException whose lower-cased message contains "enospc" or "no space" maps to
            // 307, like the check above. Other IOExceptions give 308, and anything else gives 304.
            if (e instanceof IOException) {
                String msg = e.getMessage();
                if (msg != null) {
                    String lowerMsg = msg.toLowerCase();
                    if (lowerMsg.contains("enospc") || lowerMsg.contains("no space")) {
                        onFailure(new StopDownloadException(307, "not enough free space in the filesystem"));
                        return -1;
                    }
                }
                onFailure(new StopDownloadException(308, e));
            } else {
                onFailure(new StopDownloadException(304, e));
            }
            written = -1;
        } finally {
            // 未写入的 block 归还缓存队列
            if (list != null) {
                // Blocks that were not written are passed to recycle without completeSegment being
                // called for their ranges.
                for (DataBlock block : list) {
                    blockStore.recycle(block);
                }
                list.clear();
            }
        }
        return written;
    }

    final boolean isStarting() {
        return state == 1;
    }

    private boolean isPaused() {
        return state == 4;
    }

    /**
     * Tracks external requests rather than state: true after resumeDownload until cancel changes
     * phase.
     */
    public final boolean isActive() {
        return phase == 1;
    }

    /**
     * 读取尾部块，和配置的 crc 比较。如果不一样返回 false
     */
    private boolean checkCrc() {
        // Passes without checking when restarting, when there is no config, when type is 0 or
        // less, or when tailCrc is empty or "0". With type 2 it reads the last 2048 bytes and
        // compares their crc32 string. A file shorter than that, or any IO error, also passes.
        // Only a mismatch returns false, and it sets errorType 2.
        boolean crcOk = true;
        RandomAccessFile fileReader = null;
        if (!restarting && config != null && config.type > 0 && !TextUtils.isEmpty(config.tailCrc)) {
            if (!"0".equals(config.tailCrc)) {
                try {
                    fileReader = new RandomAccessFile(localPath, "rw");
                    int crcLen = config.type * 1024;
                    if (fileReader.length() < crcLen) {
                        crcOk = true;
                    } else {
                        fileReader.seek(fileReader.length() - crcLen);
                        byte[] tailData = new byte[crcLen];
                        fileReader.readFully(tailData);
                        String currentCrc = HashUtils.crc32(tailData, crcLen);
                        if (!config.tailCrc.equals(currentCrc)) {
                            crcOk = false;
                            errorType = 2;
                            errorMessage = String.format("check crc not passed - crc:%s local crc:%s", config.tailCrc, currentCrc);
                        }
                    }
                } catch (FileNotFoundException e) {
                    crcOk = true;
                } catch (IOException e) {
                    crcOk = true;
                } finally {
                    if (fileReader != null) {
                        AppUtils.closeQuietly(fileReader);
                    }
                }
            }
        }
        return crcOk;
    }
}
