package com.norvitix.lib.cache.file

/**
 * The proxied request handed to ProxyProvider.process: the upstream uri, the client's headers
 * without Range and Host, the Range start (position, -1 when absent) and its inclusive end (length,
 * -1 when absent or open). isFinished is true once the client is gone.
 */
class FileStorage(
    val uri: String,
    val headers: Map<String, String>,
    val position: Long = -1,
    val length: Long = -1,
    val isHeadRequest: Boolean = false,
    private val finished: () -> Boolean = { false },
) {
    val isFinished: Boolean
        get() = finished()
}
