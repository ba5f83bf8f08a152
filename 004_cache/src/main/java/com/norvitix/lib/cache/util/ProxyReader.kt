/*
 * Reads text lines from the proxy's upstream and then closes it.
 */
package com.norvitix.lib.cache.util

import java.io.IOException

interface ProxyReader {
    suspend fun readSuspend(): String?

    @Throws(IOException::class)
    suspend fun close()
}
