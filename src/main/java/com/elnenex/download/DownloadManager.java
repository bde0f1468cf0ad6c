/*
 * Tracks download tasks by record id in two maps, one for active tasks and one for paused tasks.
 * The constructor sets process-wide HTTP properties and turns off redirect following for every
 * HttpURLConnection. startTask builds a VerifyInfo from the record, then resumes a paused task or
 * creates a new one. pauseTask cancels the task and moves it to the paused map. cancelTask drops
 * the task from whichever map holds it. The public task methods synchronize on the manager, so the
 * two maps change together.
 */
package com.elnenex.download;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理类
 * 
 */
public final class DownloadManager {

    /**
     * Stays null until getExecutor first creates it.
     */
    private ExecutorService executor;
    /**
     * 正在下载的任务哈希表 key为下载资源的下载id,value每个下载资源对应的{@link DownloadTask}
     */
    private final Map activeTasks = new ConcurrentHashMap(16, 0.9f, 1);
    /**
     * 暂停的任务哈希表 key为下载资源的下载id,value每个下载资源对应的{@link DownloadTask}
     */
    private final Map pausedTasks = new ConcurrentHashMap(16, 0.9f, 1);

    /**
     * System properties are global to the JVM, so the user agent of the last manager constructed
     * applies to all later connections.
     */
    public DownloadManager(String userAgent) {

        /** 设置JVM系统属性，用于控制java.net包的行为 */
        {
            // 设置http.keepAlive，保持长连接状态
            java.lang.System.setProperty("http.keepAlive", "true");
            // 设置http最大连接数为6个
            java.lang.System.setProperty("http.maxConnections", "6");
            // 用户代理
            java.lang.System.setProperty("http.agent", userAgent);

        }

        // 关闭全局自动处理重定向
        HttpURLConnection.setFollowRedirects(false);

    }

    /**
     * Synchronized, so concurrent first calls share one pool.
     */
    public final synchronized ExecutorService getExecutor() {
        if (executor == null) {
            // 首次使用时才创建线程池
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * 取消下载任务
     * 
     * @param downloadId
     *            取消下载的资源的下载Id
     */
    public final synchronized void cancelTask(int downloadId) {
        DownloadTask task = (DownloadTask) activeTasks.get(downloadId);
        // An active task is cancelled and then paused, while a paused task is only paused. Neither
        // is kept, so a later startTask with this id builds a new task.
        if (task != null) {
            activeTasks.remove(downloadId);
            stopTask(task);
            task.pause();
        } else {
            task = (DownloadTask) pausedTasks.get(downloadId);
            if (task != null) {
                pausedTasks.remove(downloadId);
                task.pause();
            }
        }
    }

    /**
     * 暂停下载任务
     * 
     * @param downloadId
     *            暂停下载的资源的下载Id
     */
    public final synchronized void pauseTask(int downloadId) {
        DownloadTask task = (DownloadTask) activeTasks.get(downloadId);
        if (task != null) {
            stopTask(task);
            // 从正在下载表移入暂停表
            pausedTasks.put(downloadId, activeTasks.remove(downloadId));
        }
    }

    /**
     * 开始下载任务
     * 
     * @param dr
     *            下载的资源的下载记录
     * @param listener
     *            下载监听程序，用来监听下载过程中状态信息
     * @return 如果下载任务开始成功，则返回true；否则返回false
     */
    public final synchronized boolean startTask(DownloadRecord dr, DownloadListener listener) {
        // VerifyInfo is rebuilt on every call, so a resumed task gets the record's current values
        // through setConfig.
        VerifyInfo vi = new VerifyInfo();
        vi.length = dr.fileLength;
        vi.type = dr.hashSize;
        vi.headMd5 = dr.headMd5;
        vi.tailCrc = dr.tailCrc;
        vi.headSize = dr.gameId;
        vi.tailSize = dr.id;
        vi.count = dr.type;

        String url = dr.appUrl;
        String destPath = dr.appDestPath;

        // A task with this id that is starting or running keeps going, and no second one is built.
        DownloadTask running = (DownloadTask) activeTasks.get(dr.id);
        // A task in the active map with state 2 or above is not returned here. It is replaced
        // below by a resumed or new task.
        if (running != null && running.state < 2) {
            return true;
        }

        // Removing from the paused map first keeps the task out of that map once it is put in the
        // active map.
        DownloadTask task = (DownloadTask) pausedTasks.remove(dr.id);
        if (task != null) {
            task.setConfig(vi);
            if (task != null && !task.isActive()) {
                task.resumeDownload();
            }
        } else {
            // createTask returns null for a malformed URL, so nothing is stored and the method
            // returns false.
            task = createTask(url, destPath, listener, vi);
        }

        if (task != null) {
            activeTasks.put(dr.id, task);
            return true;
        }

        return false;
    }

    /**
     * 创建下载任务
     * 
     * @param url
     *            下载资源的url
     * @param destPath
     *            下载资源的本地路径
     * @param listener
     *            下载监听
     * @param config
     *            校验信息
     * @return null当url地址格式不对，不能创建下载时
     */
    private DownloadTask createTask(String url, String destPath, DownloadListener listener, VerifyInfo config) {
        DownloadTask task = null;
        URL parsedUrl = null;
        try {
            // A malformed URL is swallowed and leaves parsedUrl null, so no task is built.
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
        }

        if (parsedUrl != null) {
            // 创建下载任务
            task = new DownloadTask(this, url, destPath, listener, config);
            // 开始下载
            task.startDownload();
            // A new task gets startDownload and then resumeDownload, ending in the same resumed
            // state as a reused paused task.
            task.resumeDownload();
        }

        return task;
    }

    private static void stopTask(DownloadTask task) {
        if (task != null) {
            // Only an active task is cancelled. An inactive one is left as it is.
            if (task.isActive()) {
                task.cancel();
            }
        }
    }

}
