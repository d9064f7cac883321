// Stand-in for the downloader library: a failure with the library's code.
package com.ss.android.socialbase.downloader.exception

class BaseException(val errorCode: Int, val errorMessage: String?) : Exception(errorMessage)
