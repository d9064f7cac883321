// Stand-in for the downloader library: keeps download records in memory and runs each task on a
// thread of its own, through the HTTP service that init was given.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpService

import org.json.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class DownloaderBuilder(val context: Context?) {
    var httpService: IDownloadHttpService? = null
    var monitorListener: IDownloadMonitorListener? = null

    fun httpService(httpService: IDownloadHttpService) = apply { this.httpService = httpService }

    fun downloadMonitorListener(listener: IDownloadMonitorListener) = apply { monitorListener = listener }
}

object DownloadComponentManager {
    @Volatile var downloadSettings: IDownloadSettings? = null

    fun setDownloadSetting(settings: IDownloadSettings) {
        downloadSettings = settings
    }
}

class DownloadTask(private val downloader: Downloader) {
    private val info = DownloadInfo()

    fun url(url: String) = apply { info.url = url }
    fun backUpUrls(urls: List<String>?) = apply { info.backUpUrls = urls }
    fun name(name: String?) = apply { info.name = name }
    fun savePath(savePath: String?) = apply { info.savePath = savePath }
    fun md5(md5: String?) = apply { info.md5 = md5 }
    fun minProgressTimeMsInterval(interval: Long) = apply { info.minProgressTimeMsInterval = interval }
    fun retryCount(count: Int) = apply { info.retryCount = count }
    fun mainThreadListener(listener: AbsDownloadListener) = apply { info.listener = listener }
    fun monitorScene(scene: String) = apply { info.monitorScene = scene }
    fun needSDKMonitor(need: Boolean) = apply { info.needSDKMonitor = need }
    fun expectFileLength(length: Long) = apply { info.expectFileLength = length }
    fun onlyWifi(onlyWifi: Boolean) = apply { info.isOnlyWifi = onlyWifi }
    fun throttleNetSpeed(speed: Long) = apply { info.throttleNetSpeed = speed }

    // Keeps the task under the id of its URL and save path and starts it; returns the id.
    fun download(): Int {
        info.id = Downloader.idOf(info.url, info.savePath)
        downloader.records[info.id] = info
        downloader.start(info)
        return info.id
    }
}

class Downloader private constructor(private val builder: DownloaderBuilder) {
    internal val records = ConcurrentHashMap<Int, DownloadInfo>()
    private val connections = ConcurrentHashMap<Int, IDownloadHttpConnection>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getDownloadInfo(url: String?, savePath: String?): DownloadInfo? = records[idOf(url, savePath)]

    fun getDownloadInfo(id: Int): DownloadInfo? = records[id]

    fun getDownloadInfoList(url: String): List<DownloadInfo> = records.values.filter { it.url == url }

    fun setMainThreadListener(id: Int, listener: AbsDownloadListener) {
        records[id]?.listener = listener
    }

    fun canResume(id: Int): Boolean = records[id]?.isDownloadingStatus == false

    fun forceDownloadIngoreRecommendSize(id: Int) {
        records[id]?.let { if (!it.isDownloadingStatus) start(it) }
    }

    fun resume(id: Int) {
        records[id]?.let { start(it) }
    }

    fun restart(id: Int) {
        records[id]?.let {
            stop(it, 0)
            synchronized(it) { File(it.savePath, it.name).delete() }
            start(it)
        }
    }

    fun pause(id: Int) {
        records[id]?.takeIf { it.isDownloadingStatus }?.let { info ->
            stop(info, -2)
            post(info) { it.onPause(info) }
        }
    }

    fun cancel(id: Int) {
        records[id]?.let { info ->
            stop(info, -4)
            // Waits for the stopped run to let go of the file.
            synchronized(info) { File(info.savePath, info.name).delete() }
            post(info) { it.onCanceled(info) }
        }
    }

    fun setThrottleNetSpeed(id: Int, speed: Long) {
        records[id]?.throttleNetSpeed = speed
        connections[id]?.setThrottleNetSpeedWhenRunning(speed)
    }

    internal fun start(info: DownloadInfo) {
        info.status = 1
        val generation = ++info.generation
        Thread { synchronized(info) { run(info, generation) } }.start()
    }

    private fun stop(info: DownloadInfo, status: Int) {
        info.status = status
        info.generation++
        connections.remove(info.id)?.cancel()
    }

    // Delivers only while the run of that generation has not been stopped.
    private fun post(info: DownloadInfo, generation: Int = info.generation, call: (AbsDownloadListener) -> Unit) {
        mainHandler.post { if (generation == info.generation) info.listener?.let(call) }
    }

    private fun run(info: DownloadInfo, generation: Int) {
        if (generation != info.generation) return
        val startTime = System.currentTimeMillis()
        val file = File(info.savePath, info.name)
        post(info, generation) { it.onStart(info) }
        var error = BaseException(1004, "no url")
        try {
            checkEnvironment(info)
            for (url in listOf(info.url) + info.backUpUrls.orEmpty()) {
                for (attempt in 1..maxOf(1, info.retryCount)) {
                    info.connectionUrl = url
                    try {
                        transfer(info, generation, url, file)
                        if (generation != info.generation) return
                        info.status = -3
                        monitorIo(info, startTime)
                        post(info, generation) { it.onSuccessed(info) }
                        return
                    } catch (e: BaseException) {
                        error = e
                    } catch (e: IOException) {
                        error = httpError(url, e.toString())
                    }
                    if (generation != info.generation) return
                }
            }
        } catch (e: BaseException) {
            error = e
        }
        info.status = -1
        monitorIo(info, startTime)
        post(info, generation) { it.onFailed(info, error) }
    }

    private fun checkEnvironment(info: DownloadInfo) {
        val connectivity = builder.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val network = connectivity?.activeNetworkInfo
        if (network == null || !network.isConnected) throw BaseException(1049, "network not available")
        if (info.isOnlyWifi && network.type != ConnectivityManager.TYPE_WIFI) throw BaseException(1013, "only wifi")
        val folder = File(info.savePath!!)
        folder.mkdirs()
        if (info.expectFileLength > folder.usableSpace) throw BaseException(1006, "insufficient space")
    }

    private fun httpError(url: String, message: String) =
        BaseException(if (url.startsWith("https")) 1011 else 1004, message)

    // Fetches url into file, going on from the bytes already there when the server answers 206.
    private fun transfer(info: DownloadInfo, generation: Int, url: String, file: File) {
        val headers = ArrayList<HttpHeader>()
        if (file.length() > 0) headers.add(HttpHeader("Range", "bytes=${file.length()}-"))
        if (info.throttleNetSpeed > 0) headers.add(HttpHeader("extra_throttle_net_speed", info.throttleNetSpeed.toString()))
        val connection = builder.httpService?.downloadWithConnection(0, url, headers)
        val code = connection?.getResponseCode() ?: 0
        if (connection == null || code !in 200..299) {
            connection?.end()
            throw httpError(url, "http status $code")
        }
        connections[info.id] = connection
        try {
            if (generation != info.generation) return
            monitor(info, "download_connect", "monitor_download_connect", JSONObject().put("url", url).put("status_code", code))
            val append = code == 206
            info.curBytes = if (append) file.length() else 0
            info.totalBytes = connection.getResponseHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                ?: connection.getResponseHeaderField("Content-Length")?.toLongOrNull()?.plus(info.curBytes)
                ?: info.expectFileLength
            var lastProgress = 0L
            FileOutputStream(file, append).use { out ->
                val input = connection.getInputStream()
                val buffer = ByteArray(8192)
                while (generation == info.generation) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    out.write(buffer, 0, count)
                    info.curBytes += count
                    if (System.currentTimeMillis() - lastProgress >= info.minProgressTimeMsInterval) {
                        lastProgress = System.currentTimeMillis()
                        post(info, generation) { it.onProgress(info) }
                    }
                }
            }
        } finally {
            connections.remove(info.id, connection)
            connection.end()
        }
        if (generation == info.generation && !info.md5.isNullOrEmpty() && !info.md5.equals(md5(file), true)) {
            file.delete()
            throw BaseException(1058, "md5 mismatch")
        }
    }

    private fun md5(file: File): String {
        return BigInteger(1, MessageDigest.getInstance("MD5").digest(file.readBytes())).toString(16).padStart(32, '0')
    }

    private fun monitorIo(info: DownloadInfo, startTime: Long) {
        monitor(info, "download_io", "monitor_download_io", JSONObject().put("status", info.status)
            .put("cur_bytes", info.curBytes).put("total_bytes", info.totalBytes)
            .put("download_time", System.currentTimeMillis() - startTime))
    }

    // Hands an event of a task with needSDKMonitor on when the download settings enable it.
    private fun monitor(info: DownloadInfo, event: String, key: String, data: JSONObject) {
        val settings = DownloadComponentManager.downloadSettings?.get() ?: return
        if (info.needSDKMonitor && settings.optInt(key) == 1) {
            builder.monitorListener?.monitorEvent(event, data.put("scene", info.monitorScene)
                .put("setting_tag", settings.optString("setting_tag")))
        }
    }

    companion object {
        @Volatile private var instance: Downloader? = null

        // A task's id, derived from its URL and save path.
        internal fun idOf(url: String?, savePath: String?) = "$url|$savePath".hashCode()

        fun init(builder: DownloaderBuilder) {
            instance = Downloader(builder)
        }

        fun getInstance(context: Context?): Downloader {
            return instance ?: Downloader(DownloaderBuilder(context)).also { instance = it }
        }

        fun with(context: Context): DownloadTask {
            return DownloadTask(getInstance(context))
        }
    }
}
