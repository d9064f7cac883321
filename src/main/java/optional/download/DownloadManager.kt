/*
 * Drives the downloader library behind integer result codes and status callbacks. The shared
 * counter activeTaskCount is raised when this object starts or restarts a task, and StatusListener
 * lowers it, never below zero, on cancel, success or failure. startDownload compares the counter
 * with the caller's limit before building a new task. startDownload and resumeDownload reuse an
 * existing record when one matches. Pause, cancel, query and throttle find the task id from the
 * URL and resolved path through DownloadHelper. Return codes used here are 0 for accepted, 1000
 * for no save path, 1001 for an already known task and 1002 for the task limit.
 */
package optional.download

import android.content.Context

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo

import java.util.concurrent.atomic.AtomicInteger

// 状态值：1 下载中，2 成功，3 失败，4 暂停，5 取消
object DownloadManager {
    // 当前进行中的下载任务数
    private var activeTaskCount = 0

    /**
     * Each instance owns one DownloadStatusInfo that it updates and passes to the callback every
     * time, so the listener always receives the same object. Values from earlier callbacks stay in
     * it until they are overwritten.
     */
    class StatusListener(callback: IDownloadListener?) : AbsDownloadListener() {
        private val statusInfo: DownloadStatusInfo = DownloadStatusInfo()
        private val listener: IDownloadListener? = callback

        override fun onStart(entity: DownloadInfo) {
            super.onStart(entity)

            statusInfo.status = 1
            statusInfo.currentUrl = entity.connectionUrl
            statusInfo.filePath = entity.savePath
            // Clears a message left by an earlier failure reported through this same listener.
            statusInfo.errorMsg = null

            listener?.onStart(statusInfo)
        }

        override fun onProgress(entity: DownloadInfo) {
            super.onProgress(entity)

            statusInfo.status = 1
            statusInfo.downloadedSize = entity.curBytes
            statusInfo.totalSize = entity.totalBytes
            // Guards against dividing by zero when the total is unknown, in which case progress
            // keeps its last value. For example, 250 of 1000 bytes gives 0.25.
            if (entity.totalBytes != 0L) {
                statusInfo.progress =
                    (entity.curBytes * 1.0 / entity.totalBytes).toFloat()
            }
            listener?.onProgress(statusInfo)
        }

        /**
         * Pausing does not lower activeTaskCount, so a paused task keeps its slot.
         */
        override fun onPause(entity: DownloadInfo?) {
            super.onPause(entity)

            statusInfo.status = 4
            listener?.onPause(statusInfo)
        }

        override fun onCanceled(entity: DownloadInfo?) {
            super.onCanceled(entity)

            // The zero floor keeps the counter from going negative when terminal callbacks arrive
            // for tasks this object never counted.
            if (activeTaskCount > 0) {
                activeTaskCount--
            }

            statusInfo.status = 5
            listener?.onCanceled(statusInfo)
        }

        override fun onSuccessed(entity: DownloadInfo) {
            super.onSuccessed(entity)

            if (activeTaskCount > 0) {
                activeTaskCount--
            }

            statusInfo.status = 2
            // On success, downloaded size is forced to the total and progress to 1.0, whatever the
            // last progress tick showed.
            statusInfo.downloadedSize = entity.totalBytes
            statusInfo.totalSize = entity.totalBytes
            statusInfo.progress = 1.0f

            listener?.onSuccess(statusInfo)

            // The monitor hears the result after the listener; 0 marks success, 1 failure with
            // the library's own code and message.
            DownloadHelper.reportDownloadResult(0, entity.connectionUrl)
        }

        override fun onFailed(entity: DownloadInfo, e: BaseException) {
            super.onFailed(entity, e)

            if (activeTaskCount > 0) {
                activeTaskCount--
            }

            // On failure, the monitor gets the raw library code and message before mapping, and
            // before the listener is told.
            DownloadHelper.reportDownloadResult(1, entity.connectionUrl, e.errorCode, e.errorMessage)

            // 将下载库的错误码映射为对外错误码
            val errorCode: Int = when (e.errorCode) {
                1004 -> 2300
                1011 -> 2301
                1006 -> 2100
                1013 -> 2201
                1049 -> 2200
                else -> 9999
            }
            val errorMsg: String = when (e.errorCode) {
                1004 -> "error_http_data"
                1011 -> "error_https_data"
                1006 -> "error_insufficient_space"
                1013 -> "error_only_wifi"
                1049 -> "error_network_not_available"
                else -> "error_unknown"
            }

            statusInfo.status = 3
            statusInfo.errorCode = errorCode
            statusInfo.errorMsg = errorMsg

            listener?.onFailed(statusInfo)
        }
    }

    fun startDownload(
            context: Context?,
            maxTaskCount: AtomicInteger,
            configInfo: DownloadConfig,
            listener: IDownloadListener?
    ): Int {
        // A local status object reports synchronous outcomes; it is separate from any
        // StatusListener's object.
        val statusInfo = DownloadStatusInfo()

        var filePath = configInfo.filePath
        // The configured path is preferred, with DownloadHelper's default path as the fallback. If
        // both are empty, the listener gets onFailed with 1000 and nothing is started.
        if (filePath.isNullOrEmpty()) {
            filePath = DownloadHelper.getDefaultSavePath(configInfo.context)
            if (filePath.isNullOrEmpty()) {
                statusInfo.status = 3
                statusInfo.errorCode = 1000
                statusInfo.errorMsg = "error_no_file_path"
                listener?.onFailed(statusInfo)
                return 1000
            }
        }

        // 先检查是否存在下载任务
        val downloadInfo = Downloader.getInstance(configInfo.context)
                .getDownloadInfo(configInfo.url, filePath)
        // A record already exists for this URL and path, so its sizes and progress are copied
        // before deciding how to reuse it.
        if (downloadInfo != null) {
            statusInfo.status = 1
            statusInfo.currentUrl = downloadInfo.connectionUrl
            statusInfo.filePath = downloadInfo.savePath
            statusInfo.downloadedSize = downloadInfo.curBytes
            statusInfo.totalSize = downloadInfo.totalBytes
            if (downloadInfo.totalBytes != 0L) {
                statusInfo.progress =
                    (downloadInfo.curBytes * 1.0 / downloadInfo.totalBytes).toFloat()
            }

            // 下载中，返回
            if (downloadInfo.isDownloadingStatus) {
                // A running task only gets a new StatusListener attached and takes no new slot.
                Downloader.getInstance(context)
                    .setMainThreadListener(downloadInfo.id, StatusListener(listener))
                return 1001
            }

            // 可以恢复才去恢复，否则走新任务重新下载
            if (Downloader.getInstance(context).canResume(downloadInfo.id)) {
                // Library status -2 resumes, -4 and -1 restart and take a slot again, -3 reports
                // success and returns 0; any other status still returns 1001 with a listener
                // attached.
                when (downloadInfo.status) {
                    // 暂停
                    -2 -> {
                        Downloader.getInstance(context).resume(downloadInfo.id)
                        statusInfo.status = 1
                    }
                    // 失败或取消
                    -4, -1 -> {
                        // A restart counts a slot here without the maxTaskCount check applied to
                        // new tasks below.
                        Downloader.getInstance(context).restart(downloadInfo.id)
                        activeTaskCount++
                        statusInfo.status = 1
                    }
                    // 已成功
                    -3 -> {
                        // An already finished record reports success with the copied sizes and
                        // attaches no listener.
                        statusInfo.status = 2
                        listener?.onSuccess(statusInfo)
                        return 0
                    }
                }
                // Resumed, restarted and other resumable records all end here with a fresh
                // listener and 1001.
                Downloader.getInstance(context)
                    .setMainThreadListener(downloadInfo.id, StatusListener(listener))
                return 1001
            }
        }

        // 检查最大任务数
        if (activeTaskCount >= maxTaskCount.get()) {
            // Reached when there is no record, or the record cannot be resumed. For example, with
            // a limit of 3 and three tasks counted, a fourth call fails here with 1002.
            statusInfo.status = 3
            statusInfo.errorCode = 1002
            statusInfo.errorMsg = "error_max_task_count"
            listener?.onFailed(statusInfo)
            return 1002
        }
        // The slot is taken before the task is built. StatusListener's terminal callbacks release
        // it.
        activeTaskCount++

        // 构建下载任务
        val downloadTask = Downloader.with(configInfo.context)
        downloadTask.url(configInfo.url)
        if (!configInfo.urlList.isNullOrEmpty()) {
            downloadTask.backUpUrls(configInfo.urlList)
        }
        if (!configInfo.fileName.isNullOrEmpty()) {
            downloadTask.name(configInfo.fileName)
        } else {
            // Without a configured name, one is made from the current time in milliseconds.
            downloadTask.name("file_name" + System.currentTimeMillis())
        }
        downloadTask.savePath(filePath)
        if (!configInfo.md5Value.isNullOrEmpty()) {
            downloadTask.md5(configInfo.md5Value)
        }

        // Progress callbacks arrive at most once per 1000 ms, and the library retries a failed
        // download up to three times.
        downloadTask.minProgressTimeMsInterval(1000)        // 设置进度时间间隔
        downloadTask.retryCount(3)                          // 设置重试次数
        downloadTask.mainThreadListener(StatusListener(listener)) // 设置主线程监听
        downloadTask.monitorScene("GSDK")
        downloadTask.needSDKMonitor(true)
        downloadTask.expectFileLength(configInfo.expectFileLength)
        downloadTask.onlyWifi(configInfo.onlyWifi)
        downloadTask.throttleNetSpeed(configInfo.throttleNetSpeed)

        val task = downloadTask.download()
        Downloader.getInstance(context).forceDownloadIngoreRecommendSize(task)

        // 0 means the task was submitted, not that it finished.
        return 0
    }

    /**
     * Resumes by URL and resolved path, falling back to the first record stored for the URL when
     * no record matches the path.
     */
    fun resumeDownload(
            context: Context?,
            maxTaskCount: AtomicInteger,
            url: String,
            path: String?,
            listener: IDownloadListener?
    ): Int {
        val filePath = DownloadHelper.getSavePath(context, path)
        val statusInfo = DownloadStatusInfo()
        if (filePath.isNullOrEmpty()) {
            statusInfo.status = 3
            statusInfo.errorCode = 1000
            statusInfo.errorMsg = "error_no_file_path"
            listener?.onFailed(statusInfo)
            return 1000
        }

        // 先检查下载记录
        var downloadInfo = Downloader.getInstance(context).getDownloadInfo(url, filePath)
        if (downloadInfo == null) {
            val downloadList = Downloader.getInstance(context).getDownloadInfoList(url)
            if (downloadList != null && downloadList.size > 0) {
                downloadInfo = downloadList[0]
            }
        }

        // 有下载记录，且可以恢复
        if (downloadInfo != null) {
            // A resumable record is resumed, and onResume gets a snapshot of its sizes. This
            // method attaches no listener of its own.
            if (Downloader.getInstance(context).canResume(downloadInfo.id)) {
                Downloader.getInstance(context).resume(downloadInfo.id)

                statusInfo.status = 1
                statusInfo.currentUrl = downloadInfo.connectionUrl
                statusInfo.filePath = downloadInfo.savePath
                statusInfo.downloadedSize = downloadInfo.curBytes
                statusInfo.totalSize = downloadInfo.totalBytes
                if (downloadInfo.totalBytes != 0L) {
                    statusInfo.progress =
                        (downloadInfo.curBytes * 1.0 / downloadInfo.totalBytes).toFloat()
                }
                listener?.onResume(statusInfo)

                return 0
            }

            // 不可恢复，开启一个新任务
            val downloadConfig = DownloadConfig.Builder(context!!, url)
                    .setFileName(downloadInfo.name)
                    .setFilePath(downloadInfo.savePath)
                    .setMD5(downloadInfo.md5)
                    .setUrlList(downloadInfo.backUpUrls)
                    .setExpectFileLength(downloadInfo.expectFileLength)
                    .setOnlyWifi(downloadInfo.isOnlyWifi)
                    .setThrottleNetSpeed(downloadInfo.throttleNetSpeed)
                    .build()
            return startDownload(context, maxTaskCount, downloadConfig, listener)
        }

        // With no record for the URL at all, this returns 0 and sends no callback.
        return 0
    }

    /**
     * Pauses without any callback to the listener and returns 0 even when no path resolves.
     */
    fun pauseDownload(context: Context?, url: String, path: String?, listener: IDownloadListener?): Int {
        val filePath = DownloadHelper.getSavePath(context, path)
        if (!filePath.isNullOrEmpty()) {
            val downloadId = DownloadHelper.getDownloadId(context!!, url, filePath)
            Downloader.getInstance(context).pause(downloadId)
        }
        return 0
    }

    /**
     * The listener hears onCanceled at once, without waiting for the library. Only
     * StatusListener's onCanceled lowers the task count.
     */
    fun cancelDownload(context: Context?, url: String, path: String?, listener: IDownloadListener?): Int {
        val statusInfo = DownloadStatusInfo()
        val filePath = DownloadHelper.getSavePath(context, path)
        if (!filePath.isNullOrEmpty()) {
            val downloadId = DownloadHelper.getDownloadId(context!!, url, filePath)
            Downloader.getInstance(context).cancel(downloadId)

            statusInfo.status = 5
            listener?.onCanceled(statusInfo)
        }
        return 0
    }

    /**
     * Returns null when no path resolves or no record exists for the derived id.
     */
    fun getDownloadData(context: Context?, url: String, path: String?): DownloadData? {
        val filePath = DownloadHelper.getSavePath(context, path)
        if (filePath.isNullOrEmpty()) {
            return null
        }

        val downloadId = DownloadHelper.getDownloadId(context!!, url, filePath)
        val downloadInfo = Downloader.getInstance(context).getDownloadInfo(downloadId)
        return if (downloadInfo != null) DownloadHelper.toDownloadData(downloadInfo) else null
    }

    fun getActiveTaskCount(): Int {
        return activeTaskCount
    }

    /**
     * Overwrites the shared counter directly, bypassing the listener bookkeeping.
     */
    fun setActiveTaskCount(activeTaskCount: Int) {
        DownloadManager.activeTaskCount = activeTaskCount
    }

    /**
     * Does nothing when no save path resolves; otherwise the new speed goes to the library by task
     * id.
     */
    fun setThrottleNetSpeed(
            context: Context?,
            url: String,
            path: String?,
            throttleNetSpeed: Long
    ) {
        val filePath = DownloadHelper.getSavePath(context, path)
        if (filePath.isNullOrEmpty()) {
            return
        }

        val downloadId = DownloadHelper.getDownloadId(context!!, url, filePath)
        Downloader.getInstance(context).setThrottleNetSpeed(downloadId, throttleNetSpeed)
    }
}
