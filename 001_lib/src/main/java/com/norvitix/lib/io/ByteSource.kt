package com.norvitix.lib.io

/**
 * A source read at a position that setPosition moves; read returns -1 at the end.
 */
interface ByteSource {
    fun setPosition(position: Long)

    fun getSize(): Long

    fun read(bytes: ByteArray, offset: Int, byteCount: Int): Int

    fun close()
}
