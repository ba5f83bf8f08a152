/*
 * multipart/related upload body: the metadata JSON part, then the file bytes streamed from disk.
 */
package com.norvitix.lib.driver.google

import com.norvitix.lib.driver.util.StreamContent
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeStringUtf8
import okio.Path
import java.util.UUID

class GoogleDriveMultipartUploadContent(
    private val metadataJson: String,
    private val path: Path
) : OutgoingContent.WriteChannelContent() {

    /**
     * Each instance draws a fresh random boundary, so the separator is unlikely to match text in
     * the metadata or in the file bytes.
     */
    private val boundary = "part-" + UUID.randomUUID().toString()

    override val contentType: ContentType =
        ContentType.parse("multipart/related").withParameter("boundary", boundary)

    /**
     * Parts go in order: the JSON metadata, then the file, then the closing boundary ending in --.
     * Each part opens with --boundary and its own Content-Type. No contentLength is set, so the
     * total size is left unknown.
     */
    override suspend fun writeTo(channel: ByteWriteChannel) {
        channel.writeStringUtf8("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadataJson\r\n")
        channel.writeStringUtf8("--$boundary\r\nContent-Type: application/octet-stream\r\n\r\n")
        // StreamContent copies the file into the channel in 64 KiB chunks.
        StreamContent(path).writeTo(channel)
        channel.writeStringUtf8("\r\n--$boundary--\r\n")
    }
}
