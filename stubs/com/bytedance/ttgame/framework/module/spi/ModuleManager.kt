// Stand-in for the host framework's module registry: each interface gets one instance, found
// through java.util.ServiceLoader and kept.
package com.bytedance.ttgame.framework.module.spi

import android.content.Context

import com.bytedance.ttgame.core.SdkConfig

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

interface IService

interface ModuleLifecycle {
    fun onInit(app: Context, sdkConfig: SdkConfig)
}

object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, IService>()

    fun <T : IService> getService(service: Class<T>): T? {
        return service.cast(services.getOrPut(service) {
            ServiceLoader.load(service, service.classLoader).firstOrNull() ?: return null
        })
    }
}
