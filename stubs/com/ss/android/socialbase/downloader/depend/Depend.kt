// Stand-in for the downloader library: its listeners and settings.
package com.ss.android.socialbase.downloader.depend

import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo

import org.json.JSONObject

open class AbsDownloadListener {
    open fun onStart(entity: DownloadInfo) {}

    open fun onProgress(entity: DownloadInfo) {}

    open fun onPause(entity: DownloadInfo?) {}

    open fun onCanceled(entity: DownloadInfo?) {}

    open fun onSuccessed(entity: DownloadInfo) {}

    open fun onFailed(entity: DownloadInfo, e: BaseException) {}
}

fun interface IDownloadSettings {
    fun get(): JSONObject
}

interface IDownloadMonitorListener {
    fun monitorEvent(event: String, data: JSONObject)
}
