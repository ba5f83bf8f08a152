/*
 * Reads text from a ktor ByteReadChannel one UTF-8 line at a time, bounding each read by a fixed
 * timeout, and cancels the channel on close.
 */
package com.norvitix.lib.cache.util

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.withTimeout

class ByteChannelReader(
    private val channel: ByteReadChannel,
    timeout: Long
) : ProxyReader {

    private val timeoutMillis: Long = timeout

    override suspend fun readSuspend(): String? {
        // If no full line arrives within timeout ms, withTimeout throws
        // TimeoutCancellationException.
        return withTimeout(timeoutMillis) {
            // Yields null once the channel ends before another line arrives.
            channel.readUTF8Line()
        }
    }

    override suspend fun close() {
        channel.cancel(null)
    }
}
