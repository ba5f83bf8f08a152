package com.norvitix.lib.cache.util

import com.norvitix.lib.cache.core.source.SpanStore
import com.norvitix.lib.cache.core.source.UpstreamSource
import com.norvitix.lib.cache.core.source.spec.DataSpec
import com.norvitix.lib.cache.core.store.disk.SourceIndex
import com.norvitix.lib.kmp.file.createFile
import okio.BufferedSink
import okio.FileSystem
import okio.buffer

/**
 * Moves a fully cached span into a single index entry, then deletes the span once no request uses
 * it. All counts are guarded by lock.
 */
object OneCacheUtil {

    // Number of active requests per span key; spans in use are not deleted
    private val counts = mutableMapOf<String, Int>()
    private val lock = Any()

    fun increment(key: String) {
        synchronized(lock) {
            val count = counts[key]
            counts[key] = (count?: 0) + 1
        }
    }

    /**
     * A key with no count is ignored. The entry is removed at zero, not stored as 0.
     */
    fun decrement(key: String) {
        synchronized(lock) {
            val count = counts[key] ?: return
            val newCount = count - 1
            if (newCount <= 0) {
                counts.remove(key)
            } else {
                counts[key] = newCount
            }
        }
    }

    fun isInUse(key: String): Boolean {
        val count = counts[key] ?: return false
        return count > 0
    }

    /**
     * Deletes the span only when no request holds it. Failures are logged, never thrown.
     */
    fun migrateSpan(store: SpanStore, key: String) {
        synchronized(lock) {
            try {
                if (counts[key] == null) {
                    store.delete(key)
                    Logger.error("span migrate to one cache file and delete span", tag = TAG)
                } else if(counts[key] == 0) {
                    store.delete(key)
                    Logger.error("span migrate to one cache file and delete span", tag = TAG)
                } else {
                    Logger.error("have other request not delete span ${counts[key]}", tag = TAG)
                }
            }catch (e: Exception) {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("cache finish error ${e.message}", tag = TAG)
                }
            }
        }
    }

    /**
     * Runs entirely under lock, so increment and decrement on any key wait until the copy ends.
     * Exceptions are logged and not rethrown.
     */
    fun finishCache(index: SourceIndex, urlKey: String, store: SpanStore, responseKey: String, sourceFactory: UpstreamSource.SourceFactory, dataSpec: DataSpec) {
        Logger.error("start cacheFinish",  tag = TAG)
        synchronized(lock) {
            try {
                var isDeleteSpanCache = false
                var cacheSuccess = false
                // A non-empty data file 1 means an earlier call finished the copy, so only the
                // span needs deleting.
                index.get(urlKey)?.let {
                    val file = createFile(it.getFile(1).toString())
                    if (file.exists() && file.length() > 0) {
                        isDeleteSpanCache = true
                        cacheSuccess = true
                        Logger.error("file cache exist, return", tag = TAG)
                    }
                }

                if (!cacheSuccess) {
                    val contentLength = store.getLength(responseKey)
                    // -1 means the total length is unknown, so completeness cannot be checked and
                    // the span is kept.
                    if (contentLength != -1L) {
                        val need = contentLength
                        val cachedLength = store.getCachedBytes(
                            responseKey, 0, Long.MAX_VALUE
                        )
                        if (cachedLength >= need) {
                            // Reads the whole resource from position 0 to its end (length -1),
                            // keyed by responseKey.
                            val dataSpec = DataSpec.Builder()
                                .setUri(dataSpec.uri)
                                .setPosition(0)
                                .setLength(-1)
                                .setKey(responseKey)
                                .build()
                            // A null editor means no copy is made and the span stays.
                            val editor: SourceIndex.Editor? = index.edit(urlKey)
                            if (editor != null) {
                                var dataSource: UpstreamSource? = null
                                var fos: BufferedSink? = null
                                try {
                                    dataSource = sourceFactory.create()
                                    dataSource.open(dataSpec)
                                    val bytesBuffer = ByteArray(1024 * 64)
                                    var readSize = 0L
                                    var len : Int
                                    fos = FileSystem.SYSTEM.sink(editor.getFile(1)).buffer()
                                    while (dataSource.read(bytesBuffer, 0, bytesBuffer.size).also { len = it } != -1) {
                                        // Zero-length reads are skipped; the loop ends only at -1.
                                        if (len != 0) {
                                            fos.write(bytesBuffer, 0, len)
                                            fos.flush()
                                            readSize += len
                                        }
                                    }

                                    var fileSize2 = dataSource.length()
                                    // Falls back to the counted bytes when the source reports no
                                    // positive length.
                                    if (fileSize2 == -1L || fileSize2 <= 0) {
                                        fileSize2 = readSize
                                    }
                                    val responseKey2 = dataSource.responseKey()
                                    // Metadata file: total size, key length, key
                                    FileSystem.SYSTEM.sink(editor.getFile(0)).buffer().use {
                                        it.writeLong(fileSize2)
                                        it.writeLong(responseKey2.length.toLong())
                                        it.writeUtf8(responseKey2)
                                    }
                                    editor.commit()
                                    isDeleteSpanCache = true
                                } catch (e: Exception) {
                                    // Abort discards the partial entry. The rethrow reaches the
                                    // outer catch, so the span is kept.
                                    editor.abort()
                                    throw e
                                }finally {
                                    dataSource?.close()
                                    fos?.close()
                                }
                            }
                        } else {
                            Logger.error("not cache all $need $cachedLength", tag = TAG)
                        }
                    } else {
                        Logger.error("not cache all $contentLength 0", tag = TAG)
                    }
                }

                // The span is deleted only after a copy succeeded or the file already existed, and
                // only when no request counts it.
                if (counts[responseKey] == null) {
                    if (isDeleteSpanCache) {
                        store.delete(responseKey)
                        Logger.error("span migrate to one cache file and delete span", tag = TAG)
                    } else {
                        Logger.error("not delete span isDeleteSpanCache = $isDeleteSpanCache", tag = TAG)
                    }
                } else if( counts[responseKey] == 0) {
                    if (isDeleteSpanCache) {
                        store.delete(responseKey)
                        Logger.error("span migrate to one cache file and delete span", tag = TAG)
                    } else {
                        Logger.error("not delete span isDeleteSpanCache = $isDeleteSpanCache", tag = TAG)
                    }
                } else {
                    Logger.error("have other request not delete span ${counts[responseKey]}", tag = TAG)
                }
            } catch (e: Exception) {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("cache finish error ${e.message}", tag = TAG)
                }
            }
        }

    }

    private const val TAG = "OneCacheUtil"
}
