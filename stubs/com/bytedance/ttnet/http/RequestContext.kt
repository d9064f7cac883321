// Stand-in for the host's network stack: per-request options.
package com.bytedance.ttnet.http

class RequestContext {
    // Bytes per second that the response body is read at; 0 is no limit.
    var throttle_net_speed: Long = 0
}
