/*
 * Contract of the download module. A download starts from a DownloadConfig with an optional
 * listener that defaults to null, and after that it is addressed only by its URL; the
 * implementation defines the meaning of the Int results.
 */
package com.bytedance.ttgame.module.download.api

import com.bytedance.ttgame.framework.module.spi.IService

interface IDownloadService: IService {

    fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener? = null): Int

    fun pauseDownload(url: String): Int

    fun resumeDownload(url: String): Int

    fun deleteDownload(url: String): Int

    fun queryDownloadInfo(url: String): DownloadData?

    fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean

    fun getDownlodingTaskCountMax(): Int

    fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long)

}
