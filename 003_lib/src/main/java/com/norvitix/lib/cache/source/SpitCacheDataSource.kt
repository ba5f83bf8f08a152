/*
 * Picks where a request's bytes come from: open builds a cache key from the spec's URI, looks it
 * up in the cache index and chooses a delegate. A complete cached file is served by a
 * FileCacheDataSource. A missing, empty or short file, or no index entry at all, goes to a
 * CopyToCacheDataSource over an upstream from the span manager. Every later call is forwarded to
 * that delegate, so open must come first; before it, read gives -1, getLength -1, getContentType
 * "unknown" and getUri null.
 */
package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.core.CacheKeyFactory
import com.norvitix.lib.cache.core.RequestSpec
import com.norvitix.lib.cache.disk.index.CacheIndex
import com.norvitix.lib.cache.source.base.DataSource
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.cache.source.base.SourceInfo
import com.norvitix.lib.cache.util.Logger
import com.norvitix.lib.cache.util.OneCacheUtil
import com.norvitix.lib.kmp.file.createFile
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.buffer

class SpitCacheDataSource(
    private val keyFactory: CacheKeyFactory,
    private val cacheIndex: CacheIndex,
    private val requestSpec: RequestSpec,
    private val spanManager: CacheConfig.CacheSpanManager
) : DataSource, SourceInfo {

    /**
     * Null until open has chosen a source; it is replaced on each open.
     */
    private var delegate: DataSource? = null
    private var dataSpec: DataSpec? = null

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec

        val uri = dataSpec.uri
        val key = keyFactory.buildKey(uri)

        // A null entry means nothing is cached for this key, so the final branch fetches through
        // the upstream.
        val cacheSpan = cacheIndex.get(key)
        val dataSource = if (cacheSpan != null) {
            // Index 1 holds the cached data, index 0 its expected length.
            val filePath = cacheSpan.getPath(1)
            val file = createFile(filePath.toString())
            val fileLength = file.length()
            // The index entry is kept here, unlike the short-file case below, and the data is
            // fetched again through the upstream.
            if (!file.exists() || fileLength <= 0) {
                Logger.info("one cache exist but file not exist $uri", tag = TAG)
                CopyToCacheDataSource(
                    spanManager.createUpstream(
                        requestSpec
                    ),
                    spanManager,
                    keyFactory,
                    cacheIndex
                )
            } else {
                val lengthFilePath = cacheSpan.getPath(0)
                // Okio's readLong takes the first eight bytes as a big-endian long.
                val length = FileSystem.SYSTEM.source(lengthFilePath).buffer().use {
                    it.readLong()
                }
                // For example, a 600-byte data file with a stored length of 1000 gives 600 < 1000,
                // so the entry is dropped and refetched. A longer file is accepted.
                if (fileLength < length) {
                    Logger.warn("one cache file exist but size is invalid $uri", tag = TAG)
                    cacheIndex.remove(key)
                    CopyToCacheDataSource(
                        spanManager.createUpstream(
                            requestSpec
                        ),
                        spanManager,
                        keyFactory,
                        cacheIndex
                    )
                } else {
                    Logger.info("one cache file exist $uri", tag = TAG)
                    val keySpanCache = spanManager.spanKeyFactory()
                    val span = keySpanCache.buildKey(dataSpec)
                    // Once the whole file is cached, the span cache for this spec is dropped in a
                    // background coroutine unless it is in use. open does not wait for it, and
                    // nothing happens when spanCache() returns null.
                    if (!OneCacheUtil.isInUse(span)) {
                        GlobalScope.launch(Dispatchers.Default) {
                            val startTime = Clock.System.now().toEpochMilliseconds()
                            Logger.info("to remove span cache", tag = TAG)
                            spanManager.spanCache()?.remove(span)
                            Logger.info("to remove span cache end ${Clock.System.now().toEpochMilliseconds() - startTime}", tag = TAG)
                        }
                    }
                    FileCacheDataSource(
                        cacheSpan
                    )
                }
            }
        } else {
            Logger.info("one cache not exist $uri", tag = TAG)
            CopyToCacheDataSource(
                spanManager.createUpstream(
                    requestSpec
                ),
                spanManager,
                keyFactory,
                cacheIndex
            )
        }

        // The delegate is stored before opening it, so close() still reaches it if open throws.
        this.delegate = dataSource
        return dataSource.open(dataSpec)
    }

    override fun getUri(): String? {
        return delegate?.getUri()
    }

    override fun close() {
        delegate?.close()
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        return delegate?.read(buffer, offset, readLength) ?: -1
    }

    override fun getLength(): Long {
        // Delegates that do not implement SourceInfo report an unknown length of -1.
        return (delegate as? SourceInfo)?.getLength() ?: -1
    }

    override fun getContentType(): String {
        return (delegate as? SourceInfo)?.getContentType() ?: "unknown"
    }

    companion object {
        private const val TAG = "SpitCacheDataSource"
    }
}
