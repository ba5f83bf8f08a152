package com.norvitix.lib.cache.file

/**
 * What ProxyProvider.resolve returns: a preload task (fetch, cancel).
 */
typealias ProxyResponse = com.norvitix.lib.proxy.PreloadSource

/**
 * The answer for a URL that is already cached: nothing to fetch.
 */
class LocalResponse(val url: String) : ProxyResponse {
    override suspend fun fetch(): Boolean = true

    override fun cancel() {}
}
