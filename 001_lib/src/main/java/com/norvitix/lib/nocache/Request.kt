package com.norvitix.lib.nocache

/**
 * A proxied request: rangeStart and rangeEnd are the requested range start and inclusive end, -1
 * when absent. isFinished is true once the proxy server no longer wants the response.
 */
open class Request(
    val url: String,
    val headers: Map<String, String>,
    val rangeStart: Long,
    val rangeEnd: Long,
) {
    open fun isFinished(): Boolean = false

    override fun toString(): String = "Request(url=$url, range=$rangeStart-$rangeEnd, headers=$headers)"
}

typealias CacheRequest = Request
