package com.norvitix.lib.metadata.source

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.discard
import io.ktor.utils.io.readByte
import io.ktor.utils.io.readByteArray
import java.io.EOFException

/**
 * Reads forward from a response body. position starts at the offset the body starts at in the
 * file; the end of the body throws EOFException. There is no peek.
 */
class ChannelSource(private val channel: ByteReadChannel, private var position: Long = 0) : MetaSource {

    override suspend fun skip(length: Long) {
        val skipped = channel.discard(length)
        position += skipped
        if (skipped < length) {
            throw EOFException("skip $length, only $skipped left")
        }
    }

    override suspend fun readByte(): Byte {
        val value = channel.readByte()
        position++
        return value
    }

    override suspend fun readByteArray(length: Int): ByteArray {
        val value = channel.readByteArray(length)
        position += length
        return value
    }

    override suspend fun getPosition(): Long = position

    override fun peek(): MetaSource = throw UnsupportedOperationException("ChannelSource can't peek")

    override fun isSupportPeek(): Boolean = false
}
