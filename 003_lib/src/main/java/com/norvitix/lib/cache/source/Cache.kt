/*
 * Gives the span cache types local names and adds extension members. Each one maps a name that
 * callers here use onto one of the cache's own methods, as a single delegation. removeResource and
 * remove do the same thing. cancelRequest cancels the handle itself and never touches the cache.
 */
package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.core.RequestHandle
import com.norvitix.lib.cache.source.base.DataSource
import com.norvitix.lib.cache.source.base.SourceInfo
import com.norvitix.lib.io.CacheFile

/**
 * The span cache (001's), under the names the sources here call.
 */
typealias Cache = com.norvitix.lib.cache.impl.Cache

typealias CacheSpan = com.norvitix.lib.cache.impl.CacheSpan

typealias ContentMetadataMutations = com.norvitix.lib.cache.impl.ContentMetadataMutations

/** A cached span or a locked hole; null when another reader holds the hole. */
fun Cache.startReadOnly(key: String, position: Long, length: Long): CacheSpan? = startReadWriteNonBlocking(key, position, length)

/**
 * Reports the bytes the cache uses, as given by getUsedSpace.
 */
fun Cache.getCacheSpace(): Long = getUsedSpace()

fun Cache.getContentType(key: String): String = getContentMimeType(key)

fun Cache.removeResource(key: String) = removeSpansForKey(key)

fun Cache.remove(key: String) = removeSpansForKey(key)

/**
 * The cache receiver is not used; only the handle is cancelled.
 */
fun Cache.cancelRequest(handle: RequestHandle) = handle.cancel()

val CacheSpan.position: Long
    get() = position()

val CacheSpan.length: Long
    get() = length()

val CacheSpan.file: CacheFile?
    get() = file()

/**
 * A hole span is one whose bytes are not cached.
 */
val CacheSpan.isHoleSpan: Boolean
    get() = !isCached

/**
 * A length of -1 marks a span that runs to the still unknown end of the content.
 */
val CacheSpan.isOpenEnded: Boolean
    get() = length() == -1L

val CacheFile.absolutePath: String
    get() = path()

val DataSource.uri: String?
    get() = getUri()

val SourceInfo.length: Long
    get() = getLength()

val SourceInfo.contentType: String
    get() = getContentType()
