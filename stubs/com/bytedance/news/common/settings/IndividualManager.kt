// Stand-in for the settings library: one manager per settings id runs the config's request off
// the main thread and hands its settings data to the registered listeners.
package com.bytedance.news.common.settings

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.bytedance.news.common.settings.api.RequestService

import java.util.concurrent.ConcurrentHashMap

interface LazyConfig {
    fun create(): SettingsConfig
}

class SettingsConfig(val context: Context?, val requestService: RequestService?) {
    class Builder {
        private var context: Context? = null
        private var requestService: RequestService? = null

        fun context(context: Context?) = apply { this.context = context }

        fun requestService(requestService: RequestService) = apply { this.requestService = requestService }

        fun build() = SettingsConfig(context, requestService)
    }
}

class IndividualManager private constructor() {
    private var lazyConfig: LazyConfig? = null
    // Each listener with whether it asked for the main thread.
    private val listeners = ConcurrentHashMap<SettingsChangeListener, Boolean>()

    fun init(lazyConfig: LazyConfig) {
        this.lazyConfig = lazyConfig
    }

    fun registerListener(listener: SettingsChangeListener, onMainThread: Boolean) {
        listeners[listener] = onMainThread
    }

    fun unregisterListener(listener: SettingsChangeListener) {
        listeners.remove(listener)
    }

    fun updateSettings(force: Boolean) {
        val config = lazyConfig?.create() ?: return
        Thread {
            val response = config.requestService?.request()
            val settingsData = if (response?.success == true) response.settingsData else null
            for ((listener, onMainThread) in listeners) {
                if (onMainThread) {
                    Handler(Looper.getMainLooper()).post { listener.onSettingsUpdate(settingsData) }
                } else {
                    listener.onSettingsUpdate(settingsData)
                }
            }
        }.start()
    }

    companion object {
        private val managers = ConcurrentHashMap<String, IndividualManager>()

        fun obtainManager(id: String): IndividualManager {
            return managers.getOrPut(id) { IndividualManager() }
        }
    }
}
