/*
 * Collects download options through a builder. The context and URL are required when the Builder
 * is created, and the other options default to null, 0 or false. build copies the builder's
 * current values into a new DownloadConfig, so later builder calls do not change configs already
 * built; the URL list reference itself is shared. The built config's fields remain public vars
 * that callers can still change.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context

class DownloadConfig private constructor(builder: Builder) {

    var url: String
    var context: Context
    var fileName: String? = null
    var md5Value: String? = null
    var filePath: String? = null
    var urlList: List<String>? = null
    var expectFileLength: Long = 0
    var onlyWifi = false
    var throttleNetSpeed: Long = 0

    /**
     * Runs once, when build is called, and copies each builder field.
     */
    init {
        url = builder.url
        context = builder.context
        fileName = builder.mFileName
        md5Value = builder.mMD5Value
        filePath = builder.mFilePath
        urlList = builder.mUrlList
        expectFileLength = builder.mExpectFileLength
        onlyWifi = builder.mOnlyWifi
        throttleNetSpeed = builder.mThrottleNetSpeed
    }

    /**
     * Fields have private setters, so they change only through the chaining setX methods, each of
     * which returns this.
     */
    class Builder(val context: Context, val url: String) {

        var mFileName: String? = null
            private set
        var mFilePath: String? = null
            private set
        var mMD5Value: String? = null
            private set
        var mUrlList: List<String>? = null
            private set
        var mExpectFileLength: Long = 0
            private set
        var mOnlyWifi = false
            private set
        var mThrottleNetSpeed: Long = 0
            private set

        fun setFileName(fileName: String?): Builder {
            mFileName = fileName
            return this
        }

        fun setMD5(md5Value: String?): Builder {
            mMD5Value = md5Value
            return this
        }

        fun setFilePath(filePath: String?): Builder {
            mFilePath = filePath
            return this
        }

        fun setUrlList(urlList: List<String>?): Builder {
            mUrlList = urlList
            return this
        }

        fun setExpectFileLength(expectFileLength: Long): Builder {
            mExpectFileLength = expectFileLength
            return this
        }

        /**
         * @param onlyWifi 是否只有wifi的时候才下载，默认false
         */
        fun setOnlyWifi(onlyWifi: Boolean): Builder {
            mOnlyWifi = onlyWifi
            return this
        }

        fun setThrottleNetSpeed(throttleNetSpeed: Long): Builder {
            mThrottleNetSpeed = throttleNetSpeed
            return this
        }

        /**
         * Each call creates a separate DownloadConfig from the builder's current state.
         */
        fun build(): DownloadConfig {
            return DownloadConfig(this)
        }
    }
}
