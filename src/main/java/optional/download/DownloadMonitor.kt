/*
 * Shared monitor listener that adds the event name to each event's JSON and, once setEnvironment
 * has run, the app and device fields, then logs the result under tag DownloadMonitor as one line.
 */
package optional.download

import android.util.Log

import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes each download event to the log as one record, joined with the environment's app data.
 */
class DownloadMonitor private constructor() : IDownloadMonitorListener {
    /**
     * Null until setEnvironment is called; events sent before that are logged with only the event
     * name added.
     */
    private var environment: DownloadEnvironment? = null

    fun setEnvironment(environment: DownloadEnvironment) {
        this.environment = environment
    }

    /**
     * Adds to the caller's JSONObject in place, so that object holds these fields afterwards too.
     */
    override fun monitorEvent(event: String, data: JSONObject) {
        data.put("event", event)
        environment?.let {
            data.put("app_id", it.getAppId())
                .put("sdk_name", it.getSdkName())
                .put("package_name", it.getPackageName())
                .put("version_code", it.getAppVersionCode())
                .put("device_id", it.getServerDeviceId())
            it.getMonitorDomains()?.let { domains -> data.put("monitor_domains", JSONArray(domains)) }
        }
        Log.i(TAG, data.toString())
    }

    companion object {
        const val TAG = "DownloadMonitor"
        private val instance = DownloadMonitor()

        fun getInstance(): DownloadMonitor {
            return instance
        }
    }
}
