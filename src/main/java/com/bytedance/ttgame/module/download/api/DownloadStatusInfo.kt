/*
 * Mutable holder for one download's status, progress, error and byte counts; defaults are zero,
 * empty strings and a null error code.
 */
package com.bytedance.ttgame.module.download.api

class DownloadStatusInfo {
    var status = 0
    var progress: Float? = 0.0f
    var currentUrl: String? = ""
    var filePath: String? = ""
    var errorMsg: String? = ""
    var errorCode: Int? = null
    var downloadedSize: Long = 0
    var totalSize: Long = 0

}
