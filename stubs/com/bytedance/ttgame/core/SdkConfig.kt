// Stand-in for the host framework's SDK configuration that it hands to each module's onInit.
package com.bytedance.ttgame.core

class SdkConfig(val appId: String, val packageName: String)
