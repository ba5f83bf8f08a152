/*
 * Upstream source that hands out a reader, opens a sink for a given length, and reports whether it
 * is open.
 */
package com.norvitix.lib.cache.util

import java.io.IOException

interface ProxySource {
    fun getReader(): ProxyReader

    fun isOpen(): Boolean

    fun openStream(length: Long): ProxySink

    @Throws(IOException::class)
    fun close()

    fun isClosed(): Boolean = !isOpen()
}
