/*
 * Serves a byte range of a cached file from disk, taking its key and total length from a separate
 * metadata file. open reads the metadata, seeks the data file to the requested position and works
 * out how many bytes remain. read then hands out bytes until that count reaches zero, and close
 * releases the handle and the paths. The AbstractStream transfer callbacks fire in order:
 * initializing, started, each transfer, then ended.
 */
package com.norvitix.lib.cache

import com.norvitix.lib.media.proxy.cache.source.AbstractStream
import com.norvitix.lib.media.proxy.cache.source.DataSpec
import com.norvitix.lib.media.proxy.cache.source.DataSource2
import com.norvitix.lib.media.proxy.cache.source.exception.DataSourceException
import com.norvitix.lib.media.proxy.storage.disk.entry.PathPair
import com.norvitix.lib.proxy.error.FileHandle
import com.norvitix.lib.media.proxy.error.openFileHandle
import okio.FileSystem
import okio.buffer
import java.io.IOException

class FileSource(private val paths: PathPair): AbstractStream(false), DataSource2 {

    private var input: FileHandle? = null
    private var remaining: Long = 0
    private var opened = false

    private var key: String? = null
    private var contentType: String? = null
    private var storedLength: Long? = null


    override fun open(dataSpec: DataSpec): Long {
        // The first path is the metadata file and the second holds the cached bytes.
        val originFilePath = paths[0]
        val cacheFilePath = paths[1]

        val metadata = FileSystem.SYSTEM.source(originFilePath).buffer()

        // Metadata: stored length, then the key as a length-prefixed UTF-8 string
        metadata.use {
            val length = it.readLong()
            val key = it.readUtf8(it.readLong())
            storedLength = length
            this.key = key
        }

        this.contentType = dataSpec.key
        transferInitializing(dataSpec)

        input = openFileHandle(cacheFilePath)

        try {
            input!!.seek(dataSpec.position)

            // A length of -1 means read to the end; for example, size 1000 at position 200 leaves
            // 800.
            remaining = if (dataSpec.length == -1L) {
                input!!.size() - dataSpec.position
            } else {
                dataSpec.length
            }
        } catch (e: IOException) {
            throw DataSourceException(
                2000,
                "",
                e
            )
        }
        // A position past the end gives a negative count, for example size 100 at position 150
        // gives -50, which is rejected.
        if (remaining < 0) {
            throw DataSourceException(
                2008,
                "", null,
            )
        }

        // Set only after every check passes, so close reports transferEnded only for a successful
        // open.
        opened = true
        transferStarted(dataSpec)

        return remaining
    }

    override fun getContentType() = contentType

    override fun close() {
        contentType = null
        try {
            if (input != null) {
                input!!.close()
            }
        } catch (e: IOException) {
            throw DataSourceException(
                2000,
                "",
                e
            )
        } finally {
            // Runs even when closing the handle throws, so the paths are always released.
            input = null
            paths.close()
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    override fun read(bytes: ByteArray, offset: Int, count: Int): Int {
        if (count == 0) {
            return 0
        }
        if (remaining == 0L) {
            return -1
        }
        var bytesRead: Int
        try {
            // With 300 bytes remaining and count 1024, at most 300 are requested; the result fits
            // in an Int because it never exceeds count.
            val bytesToRead = remaining.coerceAtMost(count.toLong()).toInt()
            bytesRead = input!!.read(bytes, offset, bytesToRead)
        } catch (e: IOException) {
            throw DataSourceException(
                2000,
                "",
                e
            )
        }
        if (bytesRead > 0) {
            remaining -= bytesRead.toLong()
            bytesTransferred(bytesRead)
        }
        return bytesRead
    }

    /**
     * Stays -1 until open has read the metadata.
     */
    override fun length() = storedLength ?: -1L

    override fun getKey() = key ?: "unknown"
}
