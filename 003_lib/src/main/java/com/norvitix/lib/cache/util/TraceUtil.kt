package com.norvitix.lib.cache.util

/**
 * Hook run when a read switches sources mid-stream; it only logs.
 */
object TraceUtil {
    fun trace(readingFromUpstream: Boolean) {
        Logger.d("switch source, reading from upstream: $readingFromUpstream", tag = "TraceUtil")
    }
}
