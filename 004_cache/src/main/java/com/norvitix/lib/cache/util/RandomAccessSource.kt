/*
 * Positioned byte source. seek and size are default aliases for setPosition and length.
 */
package com.norvitix.lib.cache.util

interface RandomAccessSource {
    fun setPosition(position: Long)
    fun length(): Long
    fun read(bytes: ByteArray, offset: Int, count: Int): Int
    fun close()

    fun seek(position: Long) = setPosition(position)

    fun size(): Long = length()
}
