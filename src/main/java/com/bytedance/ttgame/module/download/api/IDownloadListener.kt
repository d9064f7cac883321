package com.bytedance.ttgame.module.download.api

/**
 * Download callbacks that the game hands in; each carries the task's DownloadStatusInfo.
 */
interface IDownloadListener {

    fun onStart(statusInfo: DownloadStatusInfo)

    fun onProgress(statusInfo: DownloadStatusInfo)

    fun onPause(statusInfo: DownloadStatusInfo)

    fun onResume(statusInfo: DownloadStatusInfo)

    /**
     * Cancel, success and failure end a task; the tests wait for one of these three.
     */
    fun onCanceled(statusInfo: DownloadStatusInfo)

    fun onSuccess(statusInfo: DownloadStatusInfo)

    fun onFailed(statusInfo: DownloadStatusInfo)

}
