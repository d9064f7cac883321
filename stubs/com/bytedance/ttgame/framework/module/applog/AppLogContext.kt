// Stand-in for the host framework's app log context; the device id is a plain value.
package com.bytedance.ttgame.framework.module.applog

class AppLogContext {
    var serverDeviceId = "local-device"

    companion object {
        private val instance = AppLogContext()

        fun getInstance(): AppLogContext {
            return instance
        }
    }
}
