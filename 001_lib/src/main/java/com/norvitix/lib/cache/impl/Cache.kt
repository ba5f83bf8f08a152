package com.norvitix.lib.cache.impl

import com.norvitix.lib.io.CacheFile
import com.norvitix.lib.nocache.CacheConfig
import java.io.IOException

/**
 * A cache of spans: byte ranges of a key's content, each in its own file. A reader asks for the
 * span at a position; it gets a cached span, or a hole it holds locked until it commits what it
 * wrote (startFile, commitFile) and releases the hole.
 */
interface Cache {

    class CacheException(message: String? = null, cause: Throwable? = null) : IOException(message, cause)

    interface CacheListener {
        fun onSpanAdded(cache: Cache, span: CacheSpan)

        fun onSpanRemoved(cache: Cache, span: CacheSpan)

        fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan)
    }

    fun addFileCallback(callback: CacheConfig)

    fun getUsedSpace(): Long

    /**
     * Blocks until the span at position is cached or its hole can be locked.
     */
    fun startReadWrite(key: String, position: Long, length: Long): CacheSpan

    /**
     * A cached span, a locked hole, or null when another caller holds the hole.
     */
    fun startReadWriteNonBlocking(key: String, position: Long, length: Long): CacheSpan?

    fun startFile(key: String, position: Long, maxLength: Long): CacheFile

    fun commitFile(file: CacheFile, length: Long)

    fun releaseHoleSpan(span: CacheSpan, reason: String)

    fun removeSpansForKey(key: String)

    fun removeSpan(span: CacheSpan): Boolean

    fun getCachedBytes(key: String, position: Long, length: Long): Long

    fun applyContentMetadataMutations(key: String, mutations: ContentMetadataMutations)

    fun getContentMetadata(key: String): ContentMetadata

    fun getContentLength(key: String): Long

    fun getContentMimeType(key: String): String
}
