package com.norvitix.lib.nocache

/**
 * A proxied request: timeout1 and timeout2 are the requested range start and inclusive end, -1
 * when absent. isFinished is true once the proxy server no longer wants the response.
 */
open class Request(
    val url: String,
    val headers: Map<String, String>,
    val timeout1: Long,
    val timeout2: Long,
) {
    open fun isFinished(): Boolean = false

    override fun toString(): String = "Request(url=$url, range=$timeout1-$timeout2, headers=$headers)"
}

typealias CacheRequest = Request
