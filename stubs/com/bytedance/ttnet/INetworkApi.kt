// Stand-in for the host's network stack: the API that ServiceCreator builds for a base URL.
package com.bytedance.ttnet

import com.bytedance.ttnet.http.RequestContext

interface INetworkApi {
    fun downloadFile(
            addCommonParams: Boolean,
            maxBytes: Int,
            path: String,
            queryParams: Map<String, String>,
            headers: List<NetHeader>,
            requestContext: RequestContext
    ): SsCall?
}
