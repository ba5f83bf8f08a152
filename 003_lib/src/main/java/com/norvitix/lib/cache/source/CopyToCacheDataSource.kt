/*
 * Passes reads through from a CacheDataSource and, for a request that starts at position zero with
 * no fixed length, copies the same bytes into a CacheIndex editor entry: file 1 receives the body
 * and file 0 a metadata record. The calls must come in the order open, read until -1, then close.
 * open acquires the upstream cache key via OneCacheUtil and sets up the editor and sink before
 * opening upstream. read mirrors each chunk into the sink, and at end of stream it writes the
 * metadata and commits. close releases the key, aborts any uncommitted editor, and then either
 * migrates the upstream span or hands off to cacheFinish, depending on fullyWritten.
 */
package com.norvitix.lib.cache.source

import com.norvitix.lib.media.cache.core.CacheKeyFactory
import com.norvitix.lib.cache.source.base.DataSource
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.cache.source.base.SourceInfo
import com.norvitix.lib.cache.util.Logger
import com.norvitix.lib.cache.util.OneCacheUtil
import com.norvitix.lib.media.cache.disk.lru.CacheIndex
import okio.BufferedSink
import okio.FileSystem
import okio.buffer

class CopyToCacheDataSource(
    private val upstream: CacheDataSource,
    private val sourceFactory: CacheDataSource.Builder,
    private val keyGenerator: CacheKeyFactory,
    private val diskCache: CacheIndex
) : DataSource, SourceInfo {

    /**
     * Non-null only from an eligible open until commit at end of stream or abort in close.
     */
    private var editor: CacheIndex.Editor? = null
    private var sink: BufferedSink? = null
    /**
     * Running count of bytes forwarded, which is stored as the total length in the metadata
     * record.
     */
    private var bytesWritten: Long = 0
    /**
     * Set true only when end of stream is reached while an editor existed, so the disk entry was
     * committed; close uses it to choose between migrateSpan and cacheFinish.
     */
    private var fullyWritten: Boolean = false
    private var dataSpec: DataSpec? = null
    private var cacheKey: String? = null

    override fun getUri(): String? {
        return upstream.getUri()
    }

    override fun getLength(): Long {
        return upstream.getLength()
    }

    override fun getContentType(): String {
        return upstream.getContentType()
    }

    override fun open(dataSpec: DataSpec): Long {
        val cacheKey = upstream.keyFactory.getCacheKey(dataSpec)
        this.cacheKey = cacheKey
        // Paired with the release at the start of close.
        OneCacheUtil.acquire(cacheKey)
        // Only a read from the start without a fixed length is copied to the disk cache
        if (dataSpec.position == 0L && (dataSpec.length == -1L || dataSpec.length == Int.MAX_VALUE.toLong() || dataSpec.length == Long.MAX_VALUE)) {
            // The disk-cache key depends on the URI alone, while the upstream key is built from
            // the whole DataSpec; if edit returns null, no sink is made and reads simply pass
            // through.
            val key = keyGenerator.getCacheKey(dataSpec.uri)
            val edit = diskCache.edit(key)
            val dataFile = edit?.getFile(1)
            if (dataFile != null) {
                this.sink = FileSystem.SYSTEM.sink(dataFile).buffer()
            }
            this.editor = edit
        }
        this.dataSpec = dataSpec
        // Upstream is opened after the sink exists, so the very first read can already be copied.
        val open = upstream.open(dataSpec)
        if (upstream.getLength() == -1L) {
            Logger.w("请求未知长度缓存数据源 使用UnknowLengthCacheDataSource ${dataSpec.uri}", tag = "CopyToOneCacheDataSource")
        }
        return open
    }

    override fun close() {
        cacheKey?.let { OneCacheUtil.release(it) }
        try {
            upstream.close()
        } finally {
            sink?.close()
            sink = null
            // Runs only if read never reached -1, since commit clears editor, so a partial copy is
            // discarded.
            editor?.abort()
            editor = null
        }
        dataSpec?.let {
            val cacheKey = upstream.keyFactory.getCacheKey(it)
            if (fullyWritten) OneCacheUtil.migrateSpan(upstream.cache, cacheKey)
            else {
                val key = keyGenerator.getCacheKey(it.uri)
                OneCacheUtil.cacheFinish(
                    diskCache,
                    key,
                    upstream.cache,
                    cacheKey,
                    sourceFactory,
                    it
                )
            }
        }

    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        val read = upstream.read(buffer, offset, readLength)
        if (read > 0) {
            // Copies exactly the slice handed to the caller, e.g. 4096 bytes read at offset 0
            // append those 4096 bytes.
            sink?.write(buffer, offset, read)
            bytesWritten += read
        } else if (read == -1) {
            val file = editor?.getFile(0)
            if (file != null) {
                // The meta file is written only at end of stream, once bytesWritten is the full
                // total.
                val contentType = upstream.getContentType()
                // Meta file: total length, content type length, content type
                FileSystem.SYSTEM.sink(file).buffer().use { sink ->
                    sink.writeLong(bytesWritten)
                    sink.writeLong(contentType.length.toLong())
                    sink.writeUtf8(contentType)
                }
            }
            // Captured before editor is cleared, so fullyWritten reflects whether there was an
            // entry to commit.
            val needCache = editor != null
            sink?.close()
            sink = null
            // Committed only after the sink is closed, so the body file has been flushed.
            editor?.commit()
            editor = null
            fullyWritten = needCache
        }
        return read
    }
}
