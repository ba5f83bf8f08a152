/*
 * A shared DataSource that cannot be used for reading: open throws an IOException and read throws
 * UnsupportedOperationException. close does nothing, and the info getters return fixed values.
 */
package com.norvitix.lib.cache.source.base

import java.io.IOException

class PlaceholderDataSource : DataSource, SourceInfo{

    override fun open(dataSpec: DataSpec): Long {
        throw IOException("PlaceholderDataSource cannot be opened")
    }

    override fun getUri(): String {
        return ""
    }

    override fun close() {
    }

    override fun getLength(): Long {
        return -1L
    }

    override fun getContentType(): String {
        return "unknown"
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        throw UnsupportedOperationException()
    }

    companion object {
        /**
         * It holds no state, so one instance serves every caller.
         */
        val instance = PlaceholderDataSource()
    }
}
