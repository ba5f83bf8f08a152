/*
 * Adapts a kotlinx-io Source to the MetaSource reading interface and counts the consumed bytes
 * itself. Each read or skip goes to the underlying source and then advances position by exactly
 * the bytes taken. getPosition therefore reports the offset from wherever counting began. Peeking
 * creates a second FileSource over a peek of the same data, starting at the current count, so
 * reads through it leave this instance's position and stream unchanged.
 */
package com.norvitix.lib.metadata.source

import com.fleeksoft.charset.decodeToString

import io.ktor.utils.io.core.readFully

import java.nio.charset.Charset

import kotlinx.io.Source
import kotlinx.io.buffered
import kotlinx.io.bytestring.ByteString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray
import kotlinx.io.readByteString
import kotlinx.io.readIntLe
import kotlinx.io.readLongLe
import kotlinx.io.readString
import kotlinx.io.readUShort
import kotlinx.io.readUShortLe

/**
 * position is the byte offset of the next read. A caller wrapping a source that is already partway
 * through passes that offset here.
 */
class FileSource(val source: Source, private var position: Long = 0L): MetaSource {

    /**
     * Opens the file at path through the system file system with buffering, and counts from offset
     * zero.
     */
    constructor(path: String) : this(SystemFileSystem.source(Path(path)).buffered(), 0L)

    override suspend fun skip(length: Long) {
        // Negative lengths are rejected before the source is touched, and a zero length returns
        // without calling skip.
        if (length < 0L) {
            throw IllegalArgumentException("length < 0")
        }
        if (length == 0L) {
            return
        }
        source.skip(length)
        // position moves only after skip returns, so a skip that throws leaves the count
        // unchanged.
        position += length
    }

    override suspend fun readByte(): Byte {
        val value = source.readByte()
        position += 1L
        return value
    }

    override suspend fun readUShort(): UShort {
        val value = source.readUShort()
        position += 2L
        return value
    }

    override suspend fun readUShortLe():UShort {
        val value = source.readUShortLe()
        position += 2L
        return value
    }

    override suspend fun readShort(): Short {
        val value = source.readShort()
        position += 2L
        return value
    }

    override suspend fun readUInt(): UInt {
        // The bits are reinterpreted, not range-checked, so an int of -1 becomes 4294967295.
        val value = source.readInt().toUInt()
        position += 4L
        return value
    }

    override suspend fun readUIntLe(): UInt {
        val value = source.readIntLe().toUInt()
        position += 4L
        return value
    }

    override suspend fun readInt(): Int {
        // Reads without the Le suffix follow kotlinx-io's big-endian order, and the Le variants
        // read little-endian.
        val value = source.readInt()
        position += 4L
        return value
    }

    override suspend fun readIntLe(): Int {
        val value = source.readIntLe()
        position += 4L
        return value
    }

    override suspend fun readLong(): Long {
        val value = source.readLong()
        position += 8L
        return value
    }

    override suspend fun readLongLe(): Long {
        val value = source.readLongLe()
        position += 8L
        return value
    }

    override suspend fun readByteArray(length: Int): ByteArray {
        val bytes = source.readByteArray(length)
        position += length.toLong()
        return bytes
    }

    override suspend fun readByteString(length: Int): ByteString {
        val string = source.readByteString(length)
        position += length.toLong()
        return string
    }

    override suspend fun getPosition(): Long = position

    override suspend fun readString(length: Long): String {
        val s = source.readString(length)
        // length counts bytes, not characters, because kotlinx-io's readString decodes that many
        // bytes as UTF-8. This keeps position a byte offset.
        position += length
        return s
    }

    // Reads a null-terminated string; the terminator is consumed but not included
    override suspend fun readString(charset: Charset): String {
        var byte = source.readByte()
        val list: MutableList<Byte> = ArrayList()
        while (byte != 0.toByte()) {
            list.add(byte)
            position += 1L
            byte = source.readByte()
        }
        // The terminator is counted too, so reading "ab" followed by a zero byte advances position
        // by 3.
        position += 1L
        return list.toByteArray().decodeToString(charset)
    }

    override suspend fun readFully(
        buffer: ByteArray,
        start: Int,
        length: Int
    ) {
        source.readFully(buffer, start, length)
        position += length.toLong()
    }

    override fun peek(): MetaSource {
        // The peeked source shares the data but not the read cursor. The new instance therefore
        // starts at this position and advances independently.
        val source = this.source.peek()
        return FileSource(source, position)
    }

    override fun isSupportPeek(): Boolean = true
}
