/*
 * initDownloadMonitor must run first. It gives DownloadMonitor its environment, initializes
 * Downloader with that monitor and an HTTP service, and asks the settings manager for the
 * SETTINGS_ID settings. The listener fills in defaults for those settings and installs them in
 * DownloadComponentManager. Each later operation delegates to DownloadManager, passing the stored
 * context, the shared task-count limit, and the path and listener recorded for the URL.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import android.util.Log

import com.bytedance.news.common.settings.IndividualManager
import com.bytedance.news.common.settings.LazyConfig
import com.bytedance.news.common.settings.SettingsChangeListener
import com.bytedance.news.common.settings.SettingsConfig
import com.bytedance.news.common.settings.api.SettingsData
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.downloader.DownloaderBuilder

import optional.download.DownloadHttpServiceImpl
import optional.download.DownloadManager
import optional.download.DownloadMonitor
import optional.download.SettingsRequest

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps DownloadManager and keeps the context of the most recent startDownload, and the file path
 * and listener that each URL was started with, so later calls keyed only by URL reuse them.
 */
internal class DownloadService : IDownloadService {

    /**
     * Set to the application context by initDownloadMonitor, then replaced by each startDownload
     * with the config's context. It stays null if neither has run.
     */
    private var mContext: Context? = null
    /**
     * Keyed by URL; pause, resume, delete and query use the path the URL was started with.
     */
    private val mFilePaths = HashMap<String, String?>()
    /**
     * A later startDownload for the same URL overwrites both entries. Nothing here removes
     * entries, not even deleteDownload.
     */
    private val mCallbacks = HashMap<String, IDownloadListener?>()

    /**
     * Starts at 3. The same AtomicInteger object is handed to DownloadManager, so a value set
     * through setDownlodingTaskCountMax is read through that shared object.
     */
    private val mMaxTaskCount: AtomicInteger by lazy {
        AtomicInteger(3)
    }
    private var mIndividualManager: IndividualManager? = null

    private val mSettingsUpdateListener: SettingsChangeListener = object :
        SettingsChangeListener {
        // Handles one update only: on null data, and after installing settings, the listener
        // unregisters itself. A JSONException skips installation but still unregisters.
        override fun onSettingsUpdate(settingsData: SettingsData?) {
            if (settingsData == null) {
                Log.e(TAG, "get download settings failed, settingsData is null")
                mIndividualManager?.unregisterListener(this)
                return
            }
            try {
                // If the server response has no object under SETTINGS_ID, an empty object is used,
                // so the defaults below still apply.
                val settings =
                    settingsData.appSettings.optJSONObject(SETTINGS_ID) ?: JSONObject()
                // Server values win. For example, a server-sent monitor_download_io of 0 stays 0,
                // while an absent key becomes 1.
                putSetting(settings, "setting_tag", "GSDK")
                putSetting(settings, "monitor_download_connect", 1)
                putSetting(settings, "monitor_download_io", 1)
                Log.i(TAG, "onSettingsUpdate, downloadSettings = $settings")
                // The provider lambda returns this same JSONObject on every call.
                DownloadComponentManager.setDownloadSetting(IDownloadSettings { settings })
            } catch (e: JSONException) {
                Log.e(TAG, "catch JSONException, error message is ${e.message}")
            }
            mIndividualManager?.unregisterListener(this)
        }
    }


    fun initDownloadMonitor(context: Context?, sdkConfig: SdkConfig?) {
        // Only the application context is kept, so the caller's Activity context is not held here.
        mContext = context?.applicationContext
        DownloadMonitor.getInstance().setEnvironment(
            DownloadParamsProvider(
                context,
                sdkConfig
            )
        )

        Downloader.init(
            DownloaderBuilder(context)
                .downloadMonitorListener(DownloadMonitor.getInstance())
                .httpService(DownloadHttpServiceImpl())
        )

        // The listener is registered before updateSettings is called, so the result of that update
        // reaches it.
        mIndividualManager = IndividualManager.obtainManager(SETTINGS_ID)
        mIndividualManager?.init(object : LazyConfig {
            override fun create(): SettingsConfig {
                return SettingsConfig.Builder().context(context).requestService(
                    SettingsRequest()
                ).build()
            }
        })
        mIndividualManager?.registerListener(mSettingsUpdateListener, true)
        mIndividualManager?.updateSettings(true)
    }

    /**
     * Writes only absent keys, so values already in the object are never overwritten.
     */
    private fun putSetting(settings: JSONObject, key: String, value: Any?) {
        if (!settings.has(key)) {
            settings.put(key, value)
        }
    }

    /**
     * Path and listener are recorded before delegating, whatever DownloadManager returns.
     */
    override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int {
        mContext = configInfo.context
        mFilePaths[configInfo.url] = configInfo.filePath
        mCallbacks[configInfo.url] = callback
        return DownloadManager.startDownload(
            mContext,
            mMaxTaskCount,
            configInfo,
            callback
        )
    }

    override fun pauseDownload(url: String): Int {
        // For a URL that was never started, DownloadManager receives a null path and a null
        // listener.
        return DownloadManager.pauseDownload(mContext, url, mFilePaths[url], mCallbacks[url])
    }

    override fun resumeDownload(url: String): Int {
        return DownloadManager
            .resumeDownload(mContext, mMaxTaskCount, url, mFilePaths[url], mCallbacks[url])
    }

    override fun deleteDownload(url: String): Int {
        return DownloadManager.cancelDownload(mContext, url, mFilePaths[url], mCallbacks[url])
    }

    override fun queryDownloadInfo(url: String): DownloadData? {
        return DownloadManager.getDownloadData(mContext, url, mFilePaths[url])
    }

    /**
     * No range check is made: any Int is stored as is, and the method always reports true.
     */
    override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {
        mMaxTaskCount.set(maxTaskCount)
        return true
    }

    override fun getDownlodingTaskCountMax(): Int {
        return mMaxTaskCount.get()
    }

    override fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long) {
        DownloadManager.setThrottleNetSpeed(mContext, url, mFilePaths[url], throttleNetSpeed)
    }


    /**
     * SETTINGS_ID is both the settings-manager key and the JSON key read in onSettingsUpdate.
     * DownloadParamsProvider reads the two domains.
     */
    companion object {
        const val TAG = "DownloadService"
        const val SETTINGS_ID = "gsdk_download_config"
        const val AMERICA_DOMAIN = "metrics-us.example"
        const val SINGAPORE_DOMAIN = "metrics-sg.example"
    }

}
