// Stand-in for the host's network stack over OkHttp: request building, responses, a body stream
// held to a speed limit that can change while it is read, and URL helpers.
package com.bytedance.ttnet

import com.bytedance.ttnet.http.RequestContext

import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.FilterInputStream
import java.io.InputStream

object AppInfo {
    fun getUserAgent(): String {
        return "download-module"
    }
}

class NetHeader(val name: String, val value: String?)

class ResponseBody(private val stream: InputStream) {
    fun `in`(): InputStream {
        return stream
    }
}

class SsResponse<T>(private val code: Int, private val headers: List<NetHeader>, private val body: T?) {
    fun code() = code

    fun headers() = headers

    fun body() = body
}

class SsCall(private val call: Call, @Volatile private var throttleNetSpeed: Long) {
    private var windowStart = System.nanoTime()
    private var windowBytes = 0L

    val isCanceled: Boolean
        get() = call.isCanceled()

    fun cancel() {
        call.cancel()
    }

    fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        windowStart = System.nanoTime()
        windowBytes = 0
        this.throttleNetSpeed = throttleNetSpeed
    }

    fun execute(): SsResponse<ResponseBody> {
        val response = call.execute()
        val stream = object : FilterInputStream(response.body!!.byteStream()) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val speed = throttleNetSpeed
                // Reads a tenth of a second's worth at most, then sleeps until the bytes read
                // since the limit was set fit it.
                val count = super.read(b, off, if (speed > 0) minOf(len.toLong(), speed / 10 + 1).toInt() else len)
                if (count > 0 && speed > 0) {
                    windowBytes += count
                    val wait = windowBytes * 1000 / speed - (System.nanoTime() - windowStart) / 1000000
                    if (wait > 0) Thread.sleep(wait)
                }
                return count
            }
        }
        return SsResponse(response.code, response.headers.map { NetHeader(it.first, it.second) }, ResponseBody(stream))
    }
}

object ServiceCreator {
    private val client = OkHttpClient()

    fun <T> createService(baseUrl: String, service: Class<T>): T? {
        return service.cast(object : INetworkApi {
            override fun downloadFile(
                    addCommonParams: Boolean,
                    maxBytes: Int,
                    path: String,
                    queryParams: Map<String, String>,
                    headers: List<NetHeader>,
                    requestContext: RequestContext
            ): SsCall {
                val url = (baseUrl + path).toHttpUrl().newBuilder()
                queryParams.forEach { (name, value) -> url.addQueryParameter(name, value) }
                val request = Request.Builder().url(url.build())
                headers.forEach { if (it.value != null) request.addHeader(it.name, it.value) }
                return SsCall(client.newCall(request.build()), requestContext.throttle_net_speed)
            }
        })
    }
}

object UrlUtils {
    // Gives (scheme://host:port, path) and puts the query's parameters into queryParams.
    fun parseUrl(url: String?, queryParams: MutableMap<String, String>): Pair<String, String> {
        val httpUrl = url!!.toHttpUrl()
        for (i in 0 until httpUrl.querySize) {
            queryParams[httpUrl.queryParameterName(i)] = httpUrl.queryParameterValue(i) ?: ""
        }
        return Pair("${httpUrl.scheme}://${httpUrl.host}:${httpUrl.port}", httpUrl.encodedPath)
    }
}

object UrlValidator {
    fun isInvalidUrl(url: String?): Boolean {
        return url.isNullOrBlank() || url.toHttpUrlOrNull() == null
    }
}
