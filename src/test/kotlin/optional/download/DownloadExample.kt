package optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

import java.io.File
import kotlin.random.Random

/**
 * The start: mvn -q test -Dtest=DownloadExample [-Durls=URL,URL]; a name without a scheme is a
 * file of the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Files of different sizes make the two downloads easy to tell apart in the output.
        File(Host.files, "first.bin").writeBytes(Random.nextBytes(200_000))
        File(Host.files, "second.bin").writeBytes(Random.nextBytes(300_000))
        val service = Host.start()
        // Entries without "://" are joined to the local server's URL, so first.bin is fetched from
        // the server's own folder.
        val urls = System.getProperty("urls", "first.bin,second.bin").split(",")
            .map { if ("://" in it) it else Host.server.url + it }
        val recorders = urls.map { url ->
            val config = DownloadConfig.Builder(RuntimeEnvironment.getApplication(), url)
                .setFileName(url.substringAfterLast('/')).build()
            Recorder(System.out, url).also { println("startDownload($url) = ${service.startDownload(config, it)}") }
        }
        // Waits up to 120 seconds for every task to succeed, fail or be canceled, and fails the
        // run otherwise.
        Host.idleUntil(120) { recorders.all { it.ended } }
        urls.forEach { println("queryDownloadInfo($it) = ${service.queryDownloadInfo(it)}") }
    }
}
