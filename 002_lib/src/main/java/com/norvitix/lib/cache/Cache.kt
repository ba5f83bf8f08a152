package com.norvitix.lib.cache

import com.norvitix.lib.kmp.file.KFile
import com.norvitix.lib.proxy.core.event.CacheEventListener
import java.io.IOException

/**
 * A cache of spans (byte ranges) of resources, each resource under a key.
 */
interface Cache {

    class CacheException : IOException {
        constructor(message: String) : super(message)
        constructor(message: String, cause: Throwable?) : super(message, cause)
        constructor(cause: Throwable) : super(cause)
    }

    interface Listener {
        fun onSpanAdded(cache: Cache, span: CacheSpan)

        fun onSpanRemoved(cache: Cache, span: CacheSpan)

        fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan)
    }

    /** Told once a key's cached bytes reach its known length. */
    fun addListener(listener: CacheEventListener)

    fun getUsedSpace(): Long

    /** A cached span, or a hole locked for writing; blocks while another writer holds the range. */
    fun startReadWrite(key: String, position: Long, length: Long): CacheSpan

    /** As [startReadWrite], but null instead of blocking. */
    fun startReadWriteNonBlocking(key: String, position: Long, length: Long): CacheSpan?

    /** The file to write a locked hole into; hand it to [commitFile] once written. */
    fun startFile(key: String, position: Long, length: Long): KFile

    fun commitFile(file: KFile, length: Long)

    fun releaseHoleSpan(span: CacheSpan, reason: String)

    fun removeSpansForKey(key: String)

    fun removeSpan(span: CacheSpan): Boolean

    fun getCachedBytes(key: String, position: Long, length: Long): Long

    fun applyContentMetadata(key: String, mutations: ContentMetadataMutations)

    fun getContentMetadata(key: String): ContentMetadata

    fun getContentLength(key: String): Long

    fun getContentType(key: String): String
}

/**
 * Decides which spans leave the cache; it is told of every span change.
 */
interface CacheEvictor : Cache.Listener {

    /** True when reads must update the last touch time of the spans they hit. */
    fun requiresEvictionAccessTime(): Boolean

    /** Called before a file of up to length bytes is started for key. */
    fun onStartFile(cache: Cache, key: String, length: Long)
}

/**
 * An entry of an [IndexStorage]: the length and last touch time of a span file.
 */
class IndexEntry(private val length: Long, private val lastTouch: Long) {

    fun length(): Long = length

    fun lastTouch(): Long = lastTouch
}

/**
 * Optional store of span lengths and touch times by file name. Failures are IOExceptions.
 */
interface IndexStorage {

    fun setUid(uid: Long)

    fun load(): HashMap<String, IndexEntry>

    fun removeAllKeys(names: Set<String>)

    fun remove(name: String)

    fun update(name: String, length: Long, lastTouch: Long)
}
