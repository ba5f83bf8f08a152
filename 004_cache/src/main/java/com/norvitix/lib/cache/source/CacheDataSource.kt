package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.file.FileStorage
import com.norvitix.lib.cache.file.UrlRewriter
import com.norvitix.lib.cache.source.api.ContentInfoSource
import com.norvitix.lib.cache.source.api.DataSource
import com.norvitix.lib.cache.source.api.DataSpec
import com.norvitix.lib.cache.store.span.SpanIndex
import com.norvitix.lib.cache.util.Logger
import com.norvitix.lib.cache.util.OneCacheUtil
import com.norvitix.lib.kmp.file.createFile
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.buffer
import okio.use

/**
 * Picks a cached reader or a writing source on each open; the other calls go to whichever source
 * the last open chose.
 */
class CacheDataSource(
    private val keyFactory: UrlRewriter,
    private val index: SpanIndex,
    private val storage: FileStorage,
    private val cache: CacheFactory.CacheManager,
): DataSource, ContentInfoSource {

    private var spec: DataSpec? = null
    private var upstream: DataSource? = null

    override fun open(dataSpec: DataSpec): Long {
        this.spec = dataSpec
        val key = keyFactory.transform(dataSpec.uri)
        val source: DataSource = index.get(key)?.run {
            val file = createFile(this.getPath(1).toString())
            val length = file.length()
            // A missing or empty data file makes the indexed entry unusable, so the data is
            // fetched and written again.
            if (file.exists() && length > 0L) {
                // path 0 starts with the expected length of the data at path 1
                val expectedLength = FileSystem.SYSTEM.source(this.getPath(0)).buffer().use { it.readLong() }
                // A data file shorter than the recorded length counts as incomplete: its index
                // entry is dropped before writing again.
                if (length < expectedLength) {
                    Logger.error("one cache file exist but size is invalid ${dataSpec.uri}", tag = "SpitCacheDataSource")
                    index.remove(key) // remove spanRef
                    WritingDataSource(cache.createUpstream(storage), cache, keyFactory, index)
                } else {
                    Logger.info("one cache file exist ${dataSpec.uri}", tag = "SpitCacheDataSource")
                    val cacheKey = cache.keyFactory.getKey(dataSpec)
                    // The span cache entry for this request is removed only when not in use, on a
                    // background coroutine that open does not wait for.
                    if (!OneCacheUtil.isInUse(cacheKey)) {
                        GlobalScope.launch(Dispatchers.Default) {
                            val start = Clock.System.now().toEpochMilliseconds()
                            Logger.info("to remove span cache", tag = "SpitCacheDataSource")
                            cache.getIndex()?.remove(cacheKey)
                            Logger.info("to remove span cache end ${Clock.System.now().toEpochMilliseconds() - start}", tag = "SpitCacheDataSource")
                        }
                    }
                    ReadingDataSource(this)
                }
            } else {
                Logger.info("one cache exist but file not exist ${dataSpec.uri}", tag = "SpitCacheDataSource")
                WritingDataSource(cache.createUpstream(storage), cache, keyFactory, index)
            }
        } ?: let {
            Logger.info("one cache not exist ${dataSpec.uri}", tag = "SpitCacheDataSource")
            WritingDataSource(cache.createUpstream(storage), cache, keyFactory, index)
        }
        upstream = source
        return source.open(dataSpec)
    }

    override fun getUri(): String? {
        return upstream?.getUri()
    }

    override fun close() {
        upstream?.close()
    }

    override fun read(
        buffer: ByteArray,
        offset: Int,
        readLength: Int
    ): Int {
        // Before the first open there is no source, so read gives -1, getLength -1 and
        // getContentType "unknown".
        return upstream?.read(buffer, offset, readLength) ?: -1
    }

    override fun getLength(): Long {
        return (upstream as? ContentInfoSource)?.getLength() ?: -1L
    }

    override fun getContentType(): String {
        return (upstream as? ContentInfoSource)?.getContentType() ?: "unknown"
    }
}
