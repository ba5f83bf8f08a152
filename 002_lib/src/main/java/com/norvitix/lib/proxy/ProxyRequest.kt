package com.norvitix.lib.proxy

import com.norvitix.lib.proxy.error.ClientConnection
import com.norvitix.lib.proxy.error.ResponseWriter

/**
 * Handles the proxy requests of one source id; it writes the whole response.
 */
fun interface ProxyListener {
    suspend fun handle(conn: ClientConnection, request: ProxyRequest, response: ResponseWriter)
}

/**
 * A request to the proxy: the upstream url, the proxy request target (sourceUrl), the headers
 * without Range and Host, the Range as start/end (-1 when absent, end -1 when open), the body and
 * the method.
 */
class ProxyRequest(
    val url: String,
    val sourceUrl: String,
    val headers: Map<String, String>,
    val sourceId: Int,
    val start: Long,
    val end: Long,
    val body: RequestBody?,
    val method: String,
)

class RequestBody(val contentType: String, val bytes: ByteArray)

/**
 * Gives a stored upstream request for a uri and the Range to send with it, or null.
 */
fun interface RangeCache {
    fun resolve(uri: String, position: Long, length: Long): Pair<ProxyRequest, String?>?
}

class ProxyException(message: String, cause: Throwable?) : Exception(message, cause)

/**
 * A request sent ahead of playback to warm a cache.
 */
interface PreloadSource {
    /** False when it failed or was cancelled. */
    suspend fun fetch(): Boolean

    fun cancel()
}
