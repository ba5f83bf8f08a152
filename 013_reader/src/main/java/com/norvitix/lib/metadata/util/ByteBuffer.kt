package com.norvitix.lib.metadata.util

/**
 * A read cursor over an array, starting at offset. Multi-byte reads are big-endian unless named
 * LittleEndian. Reading past the end throws IndexOutOfBoundsException.
 */
class ByteBuffer(private val bytes: ByteArray, private var position: Int = 0) {

    fun remaining(): Int = bytes.size - position

    fun hasRemaining(): Boolean = remaining() > 0

    fun get(): Byte = bytes[position++]

    fun getShort(): Short = readBigEndian(2).toShort()

    fun getInt(): Int = readBigEndian(4).toInt()

    fun getLong(): Long = readBigEndian(8)

    /**
     * One char per byte (ISO-8859-1), so "©nam" keeps its 0xA9.
     */
    fun readString(length: Int): String = String(readByteArray(length), Charsets.ISO_8859_1)

    fun readByteArray(length: Int): ByteArray {
        if (length < 0 || length > remaining()) {
            throw IndexOutOfBoundsException("read $length at $position of ${bytes.size}")
        }
        val value = bytes.copyOfRange(position, position + length)
        position += length
        return value
    }

    fun readLittleEndianUnsignedShort(): Int = readByteArray(2).foldRight(0) { b, acc -> (acc shl 8) or (b.toInt() and 0xFF) }

    /**
     * The unsigned 32-bit value as an Int, so values of 2^31 and up wrap negative.
     */
    fun readLittleEndianUnsignedIntToInt(): Int = readByteArray(4).foldRight(0) { b, acc -> (acc shl 8) or (b.toInt() and 0xFF) }

    private fun readBigEndian(count: Int): Long = readByteArray(count).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
}
