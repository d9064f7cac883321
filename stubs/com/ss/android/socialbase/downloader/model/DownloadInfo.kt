// Stand-in for the downloader library: a download record and a request header.
package com.ss.android.socialbase.downloader.model

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener

class HttpHeader(val name: String, val value: String?)

class DownloadInfo {
    var id = 0
    var url = ""
    var backUpUrls: List<String>? = null
    var connectionUrl: String? = null
    var name: String? = null
    var savePath: String? = null
    var md5: String? = null
    var expectFileLength = 0L
    var isOnlyWifi = false
    var throttleNetSpeed = 0L
    var retryCount = 0
    var minProgressTimeMsInterval = 0L
    var monitorScene: String? = null
    var needSDKMonitor = false
    var listener: AbsDownloadListener? = null
    @Volatile var curBytes = 0L
    @Volatile var totalBytes = 0L
    // 1 running, -1 failed, -2 paused, -3 succeeded, -4 canceled.
    @Volatile var status = 0
    // Bumped on every start, pause and cancel, so a run that was stopped does nothing more.
    @Volatile var generation = 0

    val isDownloadingStatus: Boolean
        get() = status == 1
}
