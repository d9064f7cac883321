/*
 * Immutable status and size snapshot of one download, returned by queryDownloadInfo; as a data
 * class it compares by value.
 */
package com.bytedance.ttgame.module.download.api

data class DownloadData(val urlKey: String,
                        val downLoadStatus: Int,
                        val inputFileName: String,
                        val downloadedSize: Long,
                        val totalSize: Long)
