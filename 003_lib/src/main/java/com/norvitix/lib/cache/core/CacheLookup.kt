package com.norvitix.lib.cache.core

import com.norvitix.lib.cache.file.ProxyRequest

/**
 * Gives a stored upstream request for a uri and the Range to send with it, or null to request the
 * uri itself.
 */
fun interface CacheLookup {
    fun lookup(uri: String, position: Long, length: Long): Pair<ProxyRequest, String?>?
}
