// Stand-in for the host framework's region check: a plain value that a test may change.
package com.bytedance.ttgame.sdk.module.utils

object I18nUtils {
    var america = false

    fun isAmerica(): Boolean {
        return america
    }
}
