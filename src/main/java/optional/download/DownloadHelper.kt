/*
 * Helpers that pick the save folder, look up a task's id, turn a library record into DownloadData
 * and report a download_result event through DownloadMonitor's shared instance.
 */
package optional.download

import android.content.Context

import com.bytedance.ttgame.module.download.api.DownloadData
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.model.DownloadInfo

import org.json.JSONObject

import java.io.File

object DownloadHelper {

    /**
     * A downloads folder in the app's own files, made when missing.
     */
    fun getDefaultSavePath(context: Context?): String? {
        // A null context gives null before any folder is made; mkdirs leaves an existing folder as
        // it is.
        val folder = File(context?.filesDir ?: return null, "downloads")
        folder.mkdirs()
        return folder.path
    }

    fun getSavePath(context: Context?, path: String?): String? {
        return if (path.isNullOrEmpty()) getDefaultSavePath(context) else path
    }

    fun getDownloadId(context: Context, url: String, path: String): Int {
        // 0 when the downloader holds no record for this exact url and path pair.
        return Downloader.getInstance(context).getDownloadInfo(url, path)?.id ?: 0
    }

    /**
     * Maps the library's status to the table at the top of DownloadManager.
     */
    fun toDownloadData(info: DownloadInfo): DownloadData {
        // For example -3 gives 2 and -2 gives 4, the success and pause values the tests read; any
        // status not listed gives 1.
        val status = when (info.status) {
            -3 -> 2
            -1 -> 3
            -2 -> 4
            -4 -> 5
            else -> 1
        }
        // A null name becomes empty text, so DownloadData always gets a non-null name.
        return DownloadData(info.url, status, info.name ?: "", info.curBytes, info.totalBytes)
    }

    /**
     * A null url or errorMessage makes JSONObject.put drop that key rather than store null.
     */
    fun reportDownloadResult(result: Int, url: String?, errorCode: Int = 0, errorMessage: String? = null) {
        DownloadMonitor.getInstance().monitorEvent("download_result", JSONObject()
            .put("result", result).put("url", url).put("error_code", errorCode).put("error_message", errorMessage))
    }
}
