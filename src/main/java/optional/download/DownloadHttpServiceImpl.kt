/*
 * Opens a download connection for the downloader library on top of the network stack. The URL is
 * checked first, and request headers are built from the app user agent, the caller's extra headers
 * and an identity encoding. The URL is then split into a base and a path, a service is created for
 * the base, and the download call is run synchronously. The result is wrapped in a connection
 * object that shares the call, the response and the body stream. It returns null for an invalid
 * URL, a missing service or call, a failed execute, or an empty body.
 */
package optional.download

import android.text.TextUtils

import com.bytedance.common.utility.reflect.Reflect
import com.bytedance.ttnet.AppInfo
import com.bytedance.ttnet.INetworkApi
import com.bytedance.ttnet.NetHeader
import com.bytedance.ttnet.ResponseBody
import com.bytedance.ttnet.ServiceCreator
import com.bytedance.ttnet.SsResponse
import com.bytedance.ttnet.UrlUtils
import com.bytedance.ttnet.UrlValidator
import com.bytedance.ttnet.http.RequestContext
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.AbsDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpService

import java.io.InputStream

class DownloadHttpServiceImpl : IDownloadHttpService {
    override fun downloadWithConnection(
            maxBytes: Int,
            url: String?,
            extra_headers: List<HttpHeader>?
    ): IDownloadHttpConnection? {
        // 无效URL直接过滤
        if (UrlValidator.isInvalidUrl(url)) {
            return null
        }

        // Build header
        val headers = ArrayList<NetHeader>()
        var userAgent = AppInfo.getUserAgent()
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = userAgent + "User-Agent"
        }
        headers.add(NetHeader("User-Agent", userAgent))

        // The throttle speed defaults to 0 and is replaced by the value of any
        // "extra_throttle_net_speed" header, which must parse as a Long. When that header repeats,
        // the last occurrence wins.
        var throttleNetSpeed: Long = 0
        if (extra_headers != null) {
            for (header in extra_headers) {
                if ("extra_throttle_net_speed" == header.name && header.value != null) {
                    throttleNetSpeed = header.value!!.toLong()
                }
                // Every extra header is forwarded as given, including the throttle header that was
                // read above.
                headers.add(NetHeader(header.name, header.value))
            }
        }
        // Asks the server not to compress the body, so the stream yields the file's own bytes.
        headers.add(NetHeader("Accept-Encoding", "identity"))

        // A LinkedHashMap keeps query parameters in their URL order once parseUrl fills it;
        // parseUrl's pair supplies the base URL for the service and the path for the call.
        val queryParams = LinkedHashMap<String, String>()
        val urlPair = UrlUtils.parseUrl(url, queryParams)
        val baseUrl = urlPair.first
        val urlPath = urlPair.second

        val api = ServiceCreator.createService(baseUrl, INetworkApi::class.java)
        val requestContext = RequestContext()
        // The throttle value reaches the network call through the request context rather than as a
        // header.
        requestContext.throttle_net_speed = throttleNetSpeed

        if (api != null) {
            val call =
                api.downloadFile(false, maxBytes, urlPath, queryParams, headers, requestContext)
            if (call == null) {
                return null
            }

            val response: SsResponse<ResponseBody>
            try {
                // The call runs on the calling thread. Any exception is printed and turned into a
                // null result, so the caller gets no connection rather than an error.
                response = call.execute()
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

            val body = response.body()
            if (body != null) {
                // The body stream is read once here and shared by getInputStream and end.
                val inputStream = body.`in`()
                return object : AbsDownloadHttpConnection() {
                    // The call is canceled first and the stream closed second. Each step has its
                    // own try, so a failed cancel still lets the stream close.
                    override fun end() {
                        try {
                            if (!call.isCanceled) {
                                call.cancel()
                            }
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }

                        try {
                            inputStream?.close()
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                    }

                    override fun getInputStream(): InputStream {
                        return inputStream
                    }

                    override fun getResponseHeaderField(name: String): String? {
                        // Response headers are matched case-insensitively through findHeaderValue.
                        return findHeaderValue(response.headers(), name)
                    }

                    override fun getResponseCode(): Int {
                        return response.code()
                    }

                    override fun cancel() {
                        try {
                            call.cancel()
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }

                    }

                    // Reaches the call's setThrottleNetSpeed by reflection. The parameter type is
                    // Long::class.java, which is the primitive long, so the lookup matches a
                    // method taking long.
                    override fun setThrottleNetSpeedWhenRunning(throttleNetSpeed: Long) {
                        Reflect.on(call).call(
                                "setThrottleNetSpeed",
                                arrayOf<Class<*>>(Long::class.java),
                                throttleNetSpeed
                        )
                    }
                }
            }
        }

        // Reached when no service could be created or the response has no body.
        return null
    }

    /**
     * The first header whose name matches the key ignoring case wins. A null header list or an
     * empty key gives null.
     */
    private fun findHeaderValue(headers: List<NetHeader>?, key: String?): String? {
        if (headers != null && !TextUtils.isEmpty(key)) {
            for (elem in headers) {
                if (key.equals(elem.name, ignoreCase = true)) {
                    return elem.value
                }
            }
        }
        return null
    }
}
