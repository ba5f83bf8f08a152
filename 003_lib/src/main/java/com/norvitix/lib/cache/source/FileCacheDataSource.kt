/*
 * Serves a committed CacheIndex span as a data source. File 0 holds the metadata (total length,
 * content type length, content type) and file 1 holds the body bytes. open parses the metadata,
 * seeks the body file to the requested position, and sets bytesRemaining. read draws that count
 * down, and close releases the file handle. BaseDataSource transfer callbacks bracket the open
 * state.
 */
package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.source.base.BaseDataSource
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.cache.source.base.FileDataSource
import com.norvitix.lib.cache.source.base.SourceInfo
import com.norvitix.lib.cache.util.FileHandle
import com.norvitix.lib.cache.util.FileHandles
import com.norvitix.lib.media.cache.disk.lru.CacheIndex
import okio.FileSystem
import okio.buffer
import java.io.IOException
import kotlin.math.min

class FileCacheDataSource(
    private val snapshot: CacheIndex.CacheSpan
) : BaseDataSource(false), SourceInfo {

    private var requestKey: String? = null

    private var bytesRemaining = 0L
    /**
     * Null until open parses the metadata, so getLength reports -1 before then.
     */
    private var cachedLength: Long? = null
    private var cachedContentType: String? = null

    private var fileStream: FileHandle? = null
    private var opened = false

    override fun getUri(): String? {
        return requestKey
    }

    override fun getContentType(): String {
        return cachedContentType ?: "unknown"
    }

    override fun getLength(): Long {
        return cachedLength ?: -1L
    }

    override fun open(dataSpec: DataSpec): Long {
        val cache = snapshot.getFile(0)
        val file = snapshot.getFile(1)

        // Meta file: total length, content type length, content type
        val source = FileSystem.SYSTEM.source(cache).buffer()
        source.use {
            val length = it.readLong()
            val size = it.readLong()
            // The second long is passed to readUtf8 as a byte count.
            cachedContentType = it.readUtf8(size)
            cachedLength = length
        }

        this.requestKey = dataSpec.uri
        transferInitializing(dataSpec)
        val fileStream = FileHandles.open(file)
        this.fileStream = fileStream
        try {
            fileStream.seek(dataSpec.position)
            // With length -1 the rest of the file is served, e.g. a 1000-byte file at position 200
            // gives 800.
            bytesRemaining =
                if (dataSpec.length == -1L) fileStream.size() - dataSpec.position else dataSpec.length
        } catch (e: IOException) {
            throw FileDataSource.FileDataSourceException(
                2000, "", e
            )
        }
        // Negative when the position lies past the end, e.g. position 1200 on a 1000-byte file
        // gives -200.
        if (bytesRemaining < 0) {
            throw FileDataSource.FileDataSourceException(
                2008, "", null
            )
        }
        // Marks a completed open, so close calls transferEnded only once and only after
        // transferStarted.
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun close() {
        requestKey = null
        try {
            this.fileStream?.close()
        } catch (e: IOException) {
            throw FileDataSource.FileDataSourceException(
                2000, "", e
            )
        } finally {
            fileStream = null
            // Runs even if closing the handle throws, so the transfer is still ended.
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) {
            return 0
        } else if (bytesRemaining == 0L) {
            return -1
        }

        var bytesRead = 0
        try {
            // The request is clamped to what remains, e.g. 100 bytes left with readLength 4096
            // reads at most 100.
            bytesRead = fileStream!!.read(
                buffer,
                offset,
                min(
                    bytesRemaining,
                    readLength.toLong()
                ).toInt()
            )
        } catch (e: IOException) {
            throw FileDataSource.FileDataSourceException(
                2000, "", e
            )
        }
        // Only positive counts reduce bytesRemaining and are reported; any other result is
        // returned unchanged.
        if (bytesRead > 0) {
            bytesRemaining -= bytesRead.toLong()
            onBytesTransferred(bytesRead)
        }
        return bytesRead
    }
}
