package optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private lateinit var service: IDownloadService
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Reset before each Host.start so active tasks counted by an earlier test do not hold new
        // starts at the cap.
        DownloadManager.setActiveTaskCount(0)
        service = Host.start()
        service.setDownlodingTaskCountMax(3)
    }

    private fun serve(name: String, size: Int) = Random.nextBytes(size).also { File(Host.files, name).writeBytes(it) }

    private fun url(name: String) = Host.server.url + name

    /**
     * speed is the throttle in bytes per second, 0 for none; 100_000 bytes at 20_000 take about 5
     * seconds, long enough to act on a running task.
     */
    private fun config(name: String, speed: Long = 0) =
        DownloadConfig.Builder(context, url(name)).setFileName(name).setThrottleNetSpeed(speed).build()

    /**
     * Where a config without setFilePath is saved: the default folder plus the file name.
     */
    private fun saved(name: String) = File(DownloadHelper.getDefaultSavePath(context), name)

    @Test
    fun moduleStartInstallsServerSettingsOverDefaults() {
        val settings = DownloadComponentManager.downloadSettings!!.get()
        assertEquals(0, settings.getInt("monitor_download_io"))
        assertEquals(1, settings.getInt("monitor_download_connect"))
        assertEquals("GSDK", settings.getString("setting_tag"))

        // The settings path sits under the base URL, so base empty/ serves this file: a success
        // answer with no payload.
        File(Host.files, "empty/gsdk/download").mkdirs()
        File(Host.files, "empty/gsdk/download/settings").writeText("{\"success\": true}")
        // Host.start clears downloadSettings first, and since settings stay null here its wait can
        // only end on a DownloadService log containing failed.
        Host.start(Host.server.url + "empty/")
        assertNull(DownloadComponentManager.downloadSettings)
        // Nothing is written under missing/, so no settings answer comes back and again none are
        // installed.
        Host.start(Host.server.url + "missing/")
        assertNull(DownloadComponentManager.downloadSettings)
    }

    @Test
    fun downloadSucceedsUnderDefaultFolderAndIsMonitored() {
        val bytes = serve("done.bin", 50_000)
        val recorder = Recorder()
        assertEquals(0, service.startDownload(config("done.bin"), recorder))
        Host.idleUntil { recorder.ended }
        assertTrue(recorder.has("onSuccess status=2 progress=1.0"))
        assertArrayEquals(bytes, saved("done.bin").readBytes())
        assertEquals(DownloadData(url("done.bin"), 2, "done.bin", 50_000, 50_000), service.queryDownloadInfo(url("done.bin")))
        // The monitor log carries result 0 and the app id 1234 that Host.start passes in
        // SdkConfig.
        assertTrue(ShadowLog.getLogsForTag("DownloadMonitor").any { "\"result\":0" in it.msg && "\"app_id\":\"1234\"" in it.msg })

        val again = Recorder()
        // No Host.idleUntil comes before the check, so onSuccess for an already finished task must
        // be recorded by the time startDownload returns.
        assertEquals(0, service.startDownload(config("done.bin"), again))
        assertTrue(again.has("onSuccess status=2 progress=1.0"))
    }

    @Test
    fun runningTaskIsNotStartedTwiceAndCapHoldsNewOnes() {
        serve("slow.bin", 100_000)
        val recorder = Recorder()
        // At 20_000 bytes per second this 100_000-byte file needs about 5 seconds, so it is still
        // running when the next start returns 1001.
        assertEquals(0, service.startDownload(config("slow.bin", 20_000), recorder))
        assertEquals(1001, service.startDownload(config("slow.bin", 20_000), recorder))
        service.setDownlodingTaskCountMax(1)
        // With the cap at 1 and slow.bin running, other.bin is refused with 1002, and the onFailed
        // line is checked without idling, so it is recorded before startDownload returns.
        assertEquals(1002, service.startDownload(config("other.bin"), recorder))
        assertTrue(recorder.has("onFailed status=3 progress=0.0 code=1002 message=error_max_task_count"))
        // Deleted so the throttled download does not run on into the next test.
        service.deleteDownload(url("slow.bin"))
    }

    @Test
    fun pauseThenResumeGoesOnFromTheBytesKept() {
        val bytes = serve("paused.bin", 60_000)
        val recorder = Recorder()
        service.startDownload(config("paused.bin", 20_000), recorder)
        // Waiting for progress makes sure some bytes are saved before the pause.
        Host.idleUntil { recorder.has("onProgress") }
        service.pauseDownload(url("paused.bin"))
        Host.idleUntil { recorder.has("onPause status=4") }
        val paused = service.queryDownloadInfo(url("paused.bin"))!!
        assertEquals(4, paused.downLoadStatus)
        val kept = paused.downloadedSize.toInt()
        // Some but not all bytes are kept: at least 1 and fewer than the 60_000 total.
        assertTrue(kept in 1 until 60_000)

        // Served anew as zeros: only a resumed download keeps the first bytes.
        File(Host.files, "paused.bin").writeBytes(ByteArray(60_000))
        // Limit lifted so the rest arrives quickly once resumed.
        service.setThrottleNetSpeed(url("paused.bin"), 0)
        assertEquals(0, service.resumeDownload(url("paused.bin")))
        Host.idleUntil { recorder.has("onSuccess") }
        val result = saved("paused.bin").readBytes()
        assertEquals(60_000, result.size)
        // With kept at, say, 12_000, the first 12_000 saved bytes must equal the original random
        // ones, which a fresh start on the zero file could not give; the last byte being 0 shows
        // the tail came from the new file.
        assertArrayEquals(bytes.copyOf(kept), result.copyOf(kept))
        assertEquals(0, result.last().toInt())
    }

    @Test
    fun deleteCancelsAndRemovesTheFile() {
        serve("deleted.bin", 60_000)
        val recorder = Recorder()
        service.startDownload(config("deleted.bin", 20_000), recorder)
        Host.idleUntil { recorder.has("onProgress") }
        // Another download under another folder leaves the first one's path and listener alone.
        service.startDownload(DownloadConfig.Builder(context, url("other.bin")).setFilePath(Host.files.path + "/saved").build(), Recorder())
        service.deleteDownload(url("deleted.bin"))
        Host.idleUntil { recorder.has("onCanceled status=5") }
        assertFalse(saved("deleted.bin").exists())
        // The record outlives the delete, so the query still answers, with status 5.
        assertEquals(5, service.queryDownloadInfo(url("deleted.bin"))!!.downLoadStatus)
    }

    @Test
    fun missingFileFailsWithHttpDataError() {
        val recorder = Recorder()
        service.startDownload(config("missing.bin"), recorder)
        Host.idleUntil { recorder.ended }
        // missing.bin was never written, so the request on this http URL fails and is reported as
        // 2300, the HTTP data error.
        assertTrue(recorder.has("onFailed status=3 progress=0.0 code=2300 message=error_http_data"))
    }

    @Test
    fun speedLimitHoldsAndLiftsWhileRunning() {
        serve("limited.bin", 30_000)
        serve("lifted.bin", 30_000)
        val limited = Recorder()
        var start = System.currentTimeMillis()
        service.startDownload(config("limited.bin", 15_000), limited)
        Host.idleUntil { limited.ended }
        val limitedTime = System.currentTimeMillis() - start
        // 30_000 bytes at 15_000 per second take about 2 seconds, so the floor is 1_950 ms, with a
        // little slack for timing.
        assertTrue(limited.has("onSuccess") && limitedTime >= 1_950)

        val lifted = Recorder()
        start = System.currentTimeMillis()
        service.startDownload(config("lifted.bin", 15_000), lifted)
        Host.idleUntil { lifted.has("onProgress") }
        // Lifted after the first progress, so the rest comes unthrottled; the run must take under
        // half the limited one, e.g. under 1 second if that took 2.
        service.setThrottleNetSpeed(url("lifted.bin"), 0)
        Host.idleUntil { lifted.ended }
        assertTrue(lifted.has("onSuccess") && System.currentTimeMillis() - start < limitedTime / 2)
    }

    @Test
    fun invalidUrlGivesNoConnection() {
        for (url in listOf(null, " ", "ftp://127.0.0.1/file.bin")) {
            // An ftp URL must be refused just as null and blank are, so only http and https URLs
            // get a connection.
            assertNull(DownloadHttpServiceImpl().downloadWithConnection(0, url, null))
        }
    }

    @Test
    fun libraryFailureCodesMapToPublicCodes() {
        val recorder = Recorder()
        // StatusListener is called directly with an empty DownloadInfo, so only the library code
        // decides the public code and message; 1 is an unmapped code and falls back to 9999.
        val listener = DownloadManager.StatusListener(recorder)
        mapOf(
            1004 to "2300 message=error_http_data",
            1011 to "2301 message=error_https_data",
            1006 to "2100 message=error_insufficient_space",
            1013 to "2201 message=error_only_wifi",
            1049 to "2200 message=error_network_not_available",
            1 to "9999 message=error_unknown"
        ).forEach { (code, expected) ->
            listener.onFailed(DownloadInfo(), BaseException(code, "library message"))
            assertTrue(recorder.events.last().endsWith("code=$expected"))
        }
    }
}
