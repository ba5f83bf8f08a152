/*
 * Request body that streams a local file in chunks instead of loading it whole.
 */
package com.norvitix.lib.driver.util

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * contentType is optional and stays null unless the caller passes one.
 */
open class StreamContent(val path: Path, override val contentType: ContentType? = null) : OutgoingContent.WriteChannelContent() {

    /**
     * The size is read once, when the object is built. A file whose size is unknown reports 0, and
     * okio's metadata throws if the file does not exist.
     */
    override val contentLength: Long = FileSystem.SYSTEM.metadata(path).size ?: 0L

    override suspend fun writeTo(channel: ByteWriteChannel) {
        FileSystem.SYSTEM.source(path).buffer().use { source ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = source.read(buffer)
                // read returns -1 at the end of the file; any other count, zero included, is
                // written as is and the loop goes on.
                if (read < 0) break
                channel.writeFully(buffer, 0, read)
            }
        }
    }
}
