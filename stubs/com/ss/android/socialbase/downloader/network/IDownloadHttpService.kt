// Stand-in for the downloader library: the HTTP service that the host hands in, and its connection.
package com.ss.android.socialbase.downloader.network

import com.ss.android.socialbase.downloader.model.HttpHeader

import java.io.InputStream

interface IDownloadHttpService {
    fun downloadWithConnection(maxBytes: Int, url: String?, extra_headers: List<HttpHeader>?): IDownloadHttpConnection?
}

interface IDownloadHttpConnection {
    fun getInputStream(): InputStream

    fun getResponseHeaderField(name: String): String?

    fun getResponseCode(): Int

    fun end()

    fun cancel()

    fun setThrottleNetSpeedWhenRunning(throttleNetSpeed: Long)
}

abstract class AbsDownloadHttpConnection : IDownloadHttpConnection
