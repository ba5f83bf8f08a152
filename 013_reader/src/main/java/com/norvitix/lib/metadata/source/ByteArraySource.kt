package com.norvitix.lib.metadata.source

/**
 * Reads an array by index. Reading past the end throws IndexOutOfBoundsException (Atom takes it
 * as the end of the stream) and leaves the position where it was.
 */
class ByteArraySource(private val bytes: ByteArray, private var position: Int = 0) : MetaSource {

    override suspend fun skip(length: Long) {
        if (length < 0 || length > bytes.size - position) {
            throw IndexOutOfBoundsException("skip $length at $position of ${bytes.size}")
        }
        position += length.toInt()
    }

    override suspend fun readByte(): Byte {
        val value = bytes[position]
        position++
        return value
    }

    override suspend fun readByteArray(length: Int): ByteArray {
        val value = bytes.copyOfRange(position, position + length)
        position += length
        return value
    }

    override suspend fun getPosition(): Long = position.toLong()

    override fun peek(): MetaSource = ByteArraySource(bytes, position)

    override fun isSupportPeek(): Boolean = true
}
