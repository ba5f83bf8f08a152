/*
 * multipart/related upload body: the metadata JSON part, then the file bytes streamed from disk.
 */
package com.norvitix.lib.driver.google

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeStringUtf8
import okio.FileSystem
import okio.Path
import okio.buffer
import java.util.UUID

class GoogleDriveMultipartUploadContent(
    private val metadataJson: String,
    private val path: Path
) : OutgoingContent.WriteChannelContent() {

    private val boundary = "part-" + UUID.randomUUID().toString()

    override val contentType: ContentType =
        ContentType.parse("multipart/related").withParameter("boundary", boundary)

    override suspend fun writeTo(channel: ByteWriteChannel) {
        channel.writeStringUtf8("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadataJson\r\n")
        channel.writeStringUtf8("--$boundary\r\nContent-Type: application/octet-stream\r\n\r\n")
        FileSystem.SYSTEM.source(path).buffer().use { source ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                channel.writeFully(buffer, 0, read)
            }
        }
        channel.writeStringUtf8("\r\n--$boundary--\r\n")
    }
}
