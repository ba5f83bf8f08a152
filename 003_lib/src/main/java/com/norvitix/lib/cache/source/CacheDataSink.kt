/*
 * Writes the bytes of one DataSpec into consecutive cache files. open starts the first file at the
 * spec's position. write fills each file up to its limit, then rolls over to a new one. close
 * commits the last file. Every file comes from cache.startFile and goes back through
 * cache.commitFile with the number of bytes actually written. A write made before open, or after
 * close, is ignored.
 */
package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.source.base.DataSink
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.io.CacheFile
import kotlin.math.min
import okio.BufferedSink
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Writes the data of a spec (which must carry a key) into the cache, as span files of at most
 * fragmentSize bytes, each committed when full and the last on close. The range must be locked by
 * the reader that writes it.
 */
class CacheDataSink(private val cache: Cache, private val fragmentSize: Long) : DataSink {

    private var dataSpec: DataSpec? = null
    private var file: CacheFile? = null
    private var output: BufferedSink? = null
    /**
     * Bytes in the current file. When this reaches fileMaxLength, the next write rolls over to a
     * new file.
     */
    private var fileBytesWritten = 0L
    private var fileMaxLength = 0L
    /**
     * Bytes of the whole spec so far. This gives the next file's position and the length still
     * remaining.
     */
    private var specBytesWritten = 0L

    override fun open(dataSpec: DataSpec) {
        // The key is required, because every file is started under it.
        checkNotNull(dataSpec.key)
        this.dataSpec = dataSpec
        specBytesWritten = 0
        openNextFile(dataSpec)
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        val spec = dataSpec ?: return
        var written = 0
        while (written < length) {
            // Checked before writing, so a full file is closed only when more data arrives. This
            // way close never opens an empty trailing file.
            if (fileBytesWritten == fileMaxLength) {
                closeFile()
                openNextFile(spec)
            }
            // Example: with 2,097,100 of 2,097,152 bytes written and 200 to write, 52 bytes go
            // here and the loop opens a new file for the other 148.
            val count = min((length - written).toLong(), fileMaxLength - fileBytesWritten).toInt()
            output!!.write(buffer, offset + written, count)
            written += count
            fileBytesWritten += count
            specBytesWritten += count
        }
    }

    override fun close() {
        if (dataSpec == null) return
        try {
            closeFile()
        } finally {
            // dataSpec is cleared even if the commit throws, so a later close returns at once.
            dataSpec = null
        }
    }

    private fun openNextFile(spec: DataSpec) {
        // With an unknown length (-1) each file takes a whole fragment.
        val remaining = if (spec.length == -1L) -1L else spec.length - specBytesWritten
        // For a spec of 5,000,000 bytes with 2 MiB fragments, the files get 2,097,152, then
        // 2,097,152, then 805,696 bytes.
        fileMaxLength = if (remaining == -1L) fragmentSize else min(remaining, fragmentSize)
        // Each file starts where the previous one ended within the spec.
        val next = cache.startFile(spec.key!!, spec.position + specBytesWritten, fileMaxLength)
        output = FileSystem.SYSTEM.sink(next.path().toPath()).buffer()
        file = next
        fileBytesWritten = 0
    }

    private fun closeFile() {
        val current = file ?: return
        try {
            output?.close()
        } finally {
            output = null
            file = null
            // Committed in finally, so the file is reported with its written length even when
            // closing the stream throws.
            cache.commitFile(current, fileBytesWritten)
        }
    }

    class CacheDataSinkBuilder : DataSink.DataSinkFactory {
        private var cache: Cache? = null
        /**
         * Default of 2 MiB, used when setFragmentSize is not called.
         */
        private var fragmentSize = 2 * 1024 * 1024L

        fun setCache(cache: Cache): CacheDataSinkBuilder {
            this.cache = cache
            return this
        }

        fun setFragmentSize(fragmentSize: Long): CacheDataSinkBuilder {
            this.fragmentSize = fragmentSize
            return this
        }

        /**
         * Throws IllegalStateException when setCache was not called.
         */
        fun build(): CacheDataSink = CacheDataSink(checkNotNull(cache), fragmentSize)

        override fun createDataSink(): DataSink = build()
    }
}
