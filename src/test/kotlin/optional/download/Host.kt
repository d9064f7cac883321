/*
 * Does the host's part for the tests: a temp folder served by StubServer, and a start that points
 * the server URL at it, runs onInit of every ModuleLifecycle found by ServiceLoader, waits for the
 * settings request to settle and returns the download service. idleUntil drives the main looper,
 * where the downloader's posted callbacks run. Recorder turns each listener call into a text line
 * that tests match by prefix.
 */
package optional.download

import android.os.Looper

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager

import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import server.StubServer

import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.util.ServiceLoader

/**
 * Does the host's part for the tests and the example: a server stand-in on this machine, and the
 * start of each registered module against it.
 */
object Host {
    /**
     * Created once when Host is first used; files written by one test stay served for later ones.
     */
    val files: File = Files.createTempDirectory("served").toFile()
    /**
     * Built on first use, so only code that reaches server creates it.
     */
    val server by lazy { StubServer(files) }

    fun start(serverUrl: String = server.url): IDownloadService {
        // Set before any onInit runs; tests pass server.url plus empty/ or missing/ to get other
        // settings answers.
        ChannelConstants.GSDK_SERVER_URL = serverUrl
        // Cleared so the wait below ends only on settings installed by this start or on a failed
        // log.
        DownloadComponentManager.downloadSettings = null
        val sdkConfig = SdkConfig("1234", "com.example.game")
        // Every module found is initialised again on each call, with app id 1234, which later
        // shows up as app_id in monitor logs.
        for (module in ServiceLoader.load(ModuleLifecycle::class.java, ModuleLifecycle::class.java.classLoader)) {
            module.onInit(RuntimeEnvironment.getApplication(), sdkConfig)
        }
        // ShadowLog keeps earlier lines within a test, so a failed log from an earlier start in
        // the same test also ends this wait at once.
        idleUntil {
            DownloadComponentManager.downloadSettings != null ||
                ShadowLog.getLogsForTag("DownloadService").any { it.msg.contains("failed") }
        }
        // !! fails the test when no IDownloadService is registered.
        return ModuleManager.getService(IDownloadService::class.java)!!
    }

    // Runs the main looper until condition holds, as the app's main thread would.
    fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
        // seconds defaults to 10; the example passes 120.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            // Runs the tasks already posted to the main looper, which include the downloader's
            // listener callbacks.
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives worker threads time to move on between idles.
            Thread.sleep(10)
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition())
    }
}

/**
 * Listener that keeps each call as one line, e.g. onFailed status=3 progress=0.0 code=1002
 * message=error_max_task_count, and prints it with tag when out is given.
 */
class Recorder(private val out: PrintStream? = null, private val tag: String = "") : IDownloadListener {
    val events = ArrayList<String>()

    fun has(prefix: String) = events.any { it.startsWith(prefix) }

    /**
     * A cancel counts as an end, so waits on ended also stop after a delete.
     */
    val ended get() = has("onSuccess") || has("onFailed") || has("onCanceled")

    private fun record(name: String, info: DownloadStatusInfo) {
        val event = "$name status=${info.status} progress=${info.progress} code=${info.errorCode} message=${info.errorMsg}"
        events.add(event)
        out?.println("$tag $event")
    }

    override fun onStart(statusInfo: DownloadStatusInfo) = record("onStart", statusInfo)
    override fun onProgress(statusInfo: DownloadStatusInfo) = record("onProgress", statusInfo)
    override fun onPause(statusInfo: DownloadStatusInfo) = record("onPause", statusInfo)
    override fun onResume(statusInfo: DownloadStatusInfo) = record("onResume", statusInfo)
    override fun onCanceled(statusInfo: DownloadStatusInfo) = record("onCanceled", statusInfo)
    override fun onSuccess(statusInfo: DownloadStatusInfo) = record("onSuccess", statusInfo)
    override fun onFailed(statusInfo: DownloadStatusInfo) = record("onFailed", statusInfo)
}
