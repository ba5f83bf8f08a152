package com.norvitix.lib.cache.source.base

/**
 * Reads bytes into a buffer: the count read, or -1 at the end of the data.
 */
interface DataReader {
    fun read(buffer: ByteArray, offset: Int, readLength: Int): Int
}
