/*
 * Reads a byte range from a local file whose path is the spec's URI, through a FileHandle. open
 * seeks to the spec's position and works out bytesRemaining. read never returns bytes past that
 * range, and close releases the handle. Failures are wrapped in FileDataSourceException with code
 * 2000 for I/O errors, 2005 for a file that cannot be found and 2008 for a range beginning past
 * the end.
 */
package com.norvitix.lib.cache.source.base

import com.norvitix.lib.cache.util.FileHandle
import com.norvitix.lib.cache.util.FileHandles
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.math.min
import okio.Path.Companion.toPath

class FileDataSource: BaseDataSource(false) {

    private var file: FileHandle? = null
    private var uri: String? = null

    private var bytesRemaining: Long = 0
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        file = openFile(dataSpec.uri)
        try {
            file!!.seek(dataSpec.position)
            // With no length given, the range runs to the end of the file: a 1000-byte file read
            // from position 200 leaves 800 bytes.
            bytesRemaining = if (dataSpec.length == -1L) {
                file!!.length() - dataSpec.position
            } else {
                dataSpec.length
            }
        } catch (e: IOException) {
            throw FileDataSourceException(2000, "", e)
        }
        // A position past the end, such as 1200 in a 1000-byte file, gives -200 and is rejected.
        if (bytesRemaining < 0) {
            throw FileDataSourceException(2008, "", null)
        }
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun getUri(): String? {
        return uri
    }

    override fun close() {
        uri = null
        try {
            file?.close()
        } catch (e: IOException) {
            throw FileDataSourceException(2000, "", e)
        } finally {
            file = null
            // transferEnded is only called for a source that was opened, since it needs the spec
            // that transferStarted stored.
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        // A zero-length request returns 0 before the end-of-range check, even when no bytes
        // remain.
        return if (readLength == 0) {
            0
        } else if (bytesRemaining == 0L) {
            -1
        } else {
            val bytesRead: Int = try {
                // The read is capped at what remains: with 100 bytes left and readLength 4096, at
                // most 100 bytes are read.
                file!!.read(buffer, offset, min(bytesRemaining, readLength.toLong()).toInt())
            } catch (e: IOException) {
                throw FileDataSourceException(2000, "", e)
            }
            // A zero or negative result from the handle leaves the count unchanged and is passed
            // to the caller.
            if (bytesRead > 0) {
                bytesRemaining -= bytesRead.toLong()
                onBytesTransferred(bytesRead)
            }
            return bytesRead
        }
    }

    class FileDataSourceException(
        reason: Int,
        message: String,
        cause: Throwable?
    ): DataSourceException(reason, message, cause)

    typealias Factory = FileDataSourceFactory

    class FileDataSourceFactory : DataSource.DataSourceFactory {
        override fun createDataSource(): DataSource {
            return FileDataSource()
        }
    }

    companion object {
        /**
         * FileNotFoundException maps to 2005 and other runtime errors to 2000. Anything else
         * propagates unchanged.
         */
        fun openFile(uri: String): FileHandle {
            return try {
                FileHandles.open(uri.toPath())
            } catch (e: FileNotFoundException) {
                throw FileDataSourceException(2005, "", e)
            } catch (e: RuntimeException) {
                throw FileDataSourceException(2000, "", e)
            }
        }
    }
}
