package com.norvitix.lib.cache.util

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.withTimeout

class ByteChannelReader(
    private val channel: ByteReadChannel,
    timeout: Long
) : ProxyReader {

    // The read timeout is fixed at five seconds; the passed value is not used.
    private val timeoutMillis: Long = 5000L

    override suspend fun readSuspend(): String? {
        // If no full line arrives within five seconds, withTimeout throws
        // TimeoutCancellationException.
        return withTimeout(timeoutMillis) {
            channel.readUTF8Line()
        }
    }

    override suspend fun close() {
        // Cancelling the channel makes later reads on it fail.
        channel.cancel(null)
    }
}
