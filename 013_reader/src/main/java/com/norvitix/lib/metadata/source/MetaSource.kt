package com.norvitix.lib.metadata.source

import java.nio.charset.Charset
import kotlinx.io.bytestring.ByteString

/**
 * A forward-only byte source that counts its position. Multi-byte reads are big-endian unless
 * named Le. The defaults build on readByte and readByteArray; reading past the end throws.
 */
interface MetaSource {

    suspend fun skip(length: Long)

    suspend fun readByte(): Byte

    suspend fun readByteArray(length: Int): ByteArray

    suspend fun getPosition(): Long

    fun peek(): MetaSource

    fun isSupportPeek(): Boolean

    suspend fun readUShort(): UShort = readShort().toUShort()

    suspend fun readUShortLe(): UShort = readBytes(2, true).toUShort()

    suspend fun readShort(): Short = readBytes(2, false).toShort()

    suspend fun readUInt(): UInt = readInt().toUInt()

    suspend fun readUIntLe(): UInt = readIntLe().toUInt()

    suspend fun readInt(): Int = readBytes(4, false).toInt()

    suspend fun readIntLe(): Int = readBytes(4, true).toInt()

    suspend fun readLong(): Long = readBytes(8, false)

    suspend fun readLongLe(): Long = readBytes(8, true)

    suspend fun readByteString(length: Int): ByteString = ByteString(readByteArray(length))

    // UTF-8
    suspend fun readString(length: Long): String = readByteArray(length.toInt()).decodeToString()

    // Reads a null-terminated string; the terminator is consumed but not included
    suspend fun readString(charset: Charset): String {
        val bytes = java.io.ByteArrayOutputStream()
        var byte = readByte()
        while (byte != 0.toByte()) {
            bytes.write(byte.toInt())
            byte = readByte()
        }
        return String(bytes.toByteArray(), charset)
    }

    suspend fun readFully(buffer: ByteArray, start: Int, length: Int) {
        readByteArray(length).copyInto(buffer, start)
    }

    private suspend fun readBytes(count: Int, littleEndian: Boolean): Long {
        val bytes = readByteArray(count)
        var value = 0L
        for (i in 0 until count) {
            value = (value shl 8) or (bytes[if (littleEndian) count - 1 - i else i].toLong() and 0xFF)
        }
        return value
    }
}
