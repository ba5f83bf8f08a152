/*
 * Counts, under one lock, how many users hold each key, and uses those counts to decide when span
 * data in a Cache may be removed. Callers pair acquire() with release(), and isInUse() reads the
 * same count. cacheFinish() copies a fully cached resource out of the Cache through a
 * CacheDataSource into one CacheIndex entry. It writes the data to path 1 and the metadata to path
 * 0, commits, and then removes the spans only if the copy worked or a file already existed, and no
 * count is held. migrateSpan() and cacheFinish() hold the lock for their whole run, so acquire()
 * and release() wait while a copy is in progress.
 */
package com.norvitix.lib.cache.util

import com.norvitix.lib.cache.index.CacheIndex
import com.norvitix.lib.cache.source.Cache
import com.norvitix.lib.cache.source.CacheDataSource
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.kmp.file.createFile
import okio.BufferedSink
import okio.FileSystem
import okio.buffer

object OneCacheUtil {

    /**
     * Single monitor that guards useCounts in every method of this object.
     */
    private var lock = Any()
    /**
     * A missing key means a count of zero; release() removes keys that reach zero, so the map
     * holds only positive counts.
     */
    private val useCounts = LinkedHashMap<String, Int>()

    fun acquire(key: String) {
        synchronized(lock) {
            useCounts[key] = (useCounts[key] ?: 0) + 1
        }
    }

    fun isInUse(key: String): Boolean {
        return synchronized(lock) { (useCounts[key] ?: 0) > 0 }
    }

    fun release(key: String) {
        synchronized(lock) {
            // Releasing a key with no entry does nothing, so counts never drop below zero.
            val current = useCounts[key] ?: return
            val next = current - 1
            // For example, a count of 1 becomes 0, and the entry is dropped rather than stored as
            // 0.
            if (next <= 0) {
                useCounts.remove(key)
            } else {
                useCounts[key] = next
            }
        }
    }

    /**
     * 迁移 span
     */
    fun migrateSpan(cache: Cache, key: String) {
        // Any exception from cache.remove is logged and not rethrown.
        synchronized(lock) {
            try {
                // check 是否还有人持有这个 span, 还有就不删除
                if (((useCounts[key] ?: null) == null) || useCounts[key]!! == 0) {
                    cache.remove(key)
                    Logger.d("span migrate to one cache file and delete span", tag = "OneCacheUtil")
                } else {
                    Logger.d("have other request not delete span ${useCounts[key]}", tag = "OneCacheUtil")
                }
            } catch (exception: Exception) {
                Logger.e("OneCacheUtil") {"cache finish error ${exception.message}"}
            }
        }
    }

    // 一次缓存, 下次直接从缓存读取文件
    fun cacheFinish(
        cacheIndex: CacheIndex,
        key: String,
        cache: Cache,
        cacheKey: String,
        cacheBuilder: CacheDataSource.Builder,
        dataSpec: DataSpec
    ) {
        Logger.d("start cacheFinish", tag = "OneCacheUtil")
        synchronized(lock) {
            try {
                var isDeleteSpanCache = false

                // If the index already has a non-empty data file at path 1, no copy is made, but
                // the spans still count as migrated.
                val span = cacheIndex.get(key)
                val spanFile = span?.getPath(1)?.let { createFile(it.toString()) }
                if (spanFile != null && spanFile.exists() && spanFile.length() > 0) {
                    Logger.d("file cache exist, return", tag = "OneCacheUtil")
                    isDeleteSpanCache = true
                } else {
                    var isSuccess = false
                    // A content length of -1 means unknown; then the run block is skipped and
                    // nothing is copied.
                    val contentLength = cache.getContentLength(cacheKey)
                    var cachedBytes = 0L
                    // The run block fills cachedBytes only when the length is known. With
                    // contentLength 5,000,000 and 4,000,000 bytes cached from position 0, the
                    // check fails and the spans are kept.
                    if (contentLength != -1L && run {
                            cachedBytes = cache.getCachedBytes(
                                cacheKey,
                                0,
                                Long.MAX_VALUE
                            )
                            cachedBytes >= contentLength
                        }) {

                        // Only the URI comes from the caller's spec; reading restarts at 0 with
                        // length -1, so the whole resource is read under cacheKey.
                        val dataSpec =
                            DataSpec.DataSpecBuilder().setUri(dataSpec.uri).setPosition(0)
                                .setLength(-1L).setKey(cacheKey).build()
                        // When edit() yields null, no copy happens, isSuccess stays false and the
                        // spans are kept.
                        cacheIndex.edit(key)?.let {

                            var cacheDataSource: CacheDataSource? = null
                            var bufferedSink: BufferedSink? = null
                            try {
                                cacheDataSource = cacheBuilder.build()
                                cacheDataSource.open(dataSpec)
                                // 64 shl 10 gives a 65,536-byte read buffer.
                                val buffer = ByteArray(64 shl 10)

                                val conf = it.getPath(1)
                                var writeCacheLength = 0L
                                bufferedSink =
                                    FileSystem.SYSTEM.sink(conf).buffer()
                                var len: Int
                                // Only -1 ends the loop; a read of 0 bytes is skipped and reading
                                // goes on.
                                do {
                                    len = cacheDataSource.read(buffer, 0, buffer.size)
                                    if (len == -1) {
                                        break
                                    } else if (len != 0) {
                                        bufferedSink.write(buffer, 0, len)
                                        // Flushing after every chunk puts the data in the file
                                        // before commit(), since the sink itself is closed only in
                                        // the finally block after commit.
                                        bufferedSink.flush()
                                        writeCacheLength += len.toLong()
                                    }
                                } while(true)

                                // The source's reported length is used when it is positive;
                                // otherwise the count of bytes written is used, e.g. three full
                                // reads give 196,608.
                                val length =
                                    if (cacheDataSource.length != -1L && cacheDataSource.length > 0) cacheDataSource.length else writeCacheLength
                                // 写元数据
                                val contentType = cacheDataSource.getContentType()

                                val metadata = it.getPath(0)
                                // Metadata layout: the length as a long, then contentType.length
                                // as a long, then the content type in UTF-8.
                                FileSystem.SYSTEM.sink(metadata, false).buffer().use { sink ->
                                    sink.writeLong(length)
                                    sink.writeLong(contentType.length.toLong())
                                    sink.writeUtf8(contentType)
                                }
                                // commit() runs only after both the data file and the metadata
                                // file are written.
                                it.commit()
                                isSuccess = true
                            } catch (exception: Exception) {
                                // The edit is aborted and the exception goes to the outer catch,
                                // which logs it, so no span is removed.
                                it.abort()
                                throw exception
                            } finally {
                                // The nested finally closes the sink even if closing the data
                                // source throws.
                                try {
                                    cacheDataSource?.close()
                                } finally {
                                    bufferedSink?.close()
                                }
                            }
                        }
                    } else {
                        Logger.d("not cache all $contentLength $cachedBytes", tag = "OneCacheUtil")
                    }

                    if (isSuccess) {
                        isDeleteSpanCache = true
                    }
                }

                // Spans are removed only when nothing holds cacheKey and either a file already
                // existed or the copy worked.
                if (((useCounts[cacheKey] ?: null) == null) || useCounts[cacheKey]!! == 0) {
                    if (isDeleteSpanCache) {
                        cache.remove(cacheKey)
                        Logger.d("span migrate to one cache file and delete span", tag = "OneCacheUtil")
                    } else {
                        Logger.d("not delete span isDeleteSpanCache = $isDeleteSpanCache", tag = "OneCacheUtil")
                    }
                } else {
                    Logger.d("have other request not delete span ${useCounts[cacheKey]}", tag = "OneCacheUtil")
                }
            } catch (exception: Exception) {
                Logger.e("OneCacheUtil") {"cache finish error ${exception.message}"}
            }
        }
    }

}
