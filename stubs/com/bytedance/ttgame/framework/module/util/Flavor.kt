// Stand-in for the host framework's build flavour: a plain value that a test may change.
package com.bytedance.ttgame.framework.module.util

var i18nFlavor = false

fun isI18nFlavor(): Boolean {
    return i18nFlavor
}
