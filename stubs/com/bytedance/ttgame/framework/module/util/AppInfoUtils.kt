// Stand-in for the host framework's app info helper: the version code from the PackageManager.
package com.bytedance.ttgame.framework.module.util

import android.content.Context

object AppInfoUtils {
    fun getAppVersionCode(context: Context?): Long {
        return context?.packageManager?.getPackageInfo(context.packageName, 0)?.longVersionCode ?: 0
    }
}
