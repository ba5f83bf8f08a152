/*
 * Writes an error reply string to a sink and drops any IOException, so callers never see a write
 * failure.
 */
@file:JvmName("ProxyRequestWriter")

package com.norvitix.lib.cache.util

import java.io.IOException

suspend fun writeHeader(output: ProxySink, data: String) {
    try {
        output.writeString(data)
    } catch (_: IOException) {
    }
}
