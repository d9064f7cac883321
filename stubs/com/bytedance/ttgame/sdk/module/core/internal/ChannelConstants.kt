// Stand-in for the host framework's channel constants: the server URL is a setting, pointed at
// the server stand-in on this machine (stubs/server) by the example and the tests.
package com.bytedance.ttgame.sdk.module.core.internal

object ChannelConstants {
    var GSDK_SERVER_URL = System.getProperty("gsdk.server.url", "http://127.0.0.1:8080/")
}
