package com.norvitix.lib.cache.proxy.http

import java.io.IOException

/**
 * An upstream status that is not a success; ProxyErrorHandler answers the client with the same code.
 */
class HttpStatusException(val code: Int, message: String) : IOException(message) {
    val responseCode: Int get() = code
}
