package com.norvitix.lib.media.proxy.cache.source

typealias AbstractStream = com.norvitix.lib.okhttp.datasource.cache.upstream.AbstractStream

typealias DataSpec = com.norvitix.lib.okhttp.datasource.cache.upstream.DataSpec

/**
 * A source over a cache entry that knows its stored length and key.
 */
interface DataSource2 {

    fun open(dataSpec: DataSpec): Long

    fun read(bytes: ByteArray, offset: Int, count: Int): Int

    fun close()

    fun getContentType(): String?

    fun length(): Long

    fun getKey(): String
}
