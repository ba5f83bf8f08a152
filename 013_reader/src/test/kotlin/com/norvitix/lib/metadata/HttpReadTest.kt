/*
 * Drives Mp4Reader and Mp3MetadataReader through the HTTP path against a local FileServer, both
 * when it honours Range with 206 and when it sends the whole file with 200. Each test checks the
 * parsed tags and also the exact Range headers asked for, in order. The first request always
 * covers DEFAULT_READ_SIZE bytes. The reader then makes a second, open-ended request for whatever
 * lies beyond what it needs from the front.
 */
package com.norvitix.lib.metadata

import com.norvitix.lib.metadata.Samples.FileServer
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.reader.mp3.Mp3MetadataReader
import com.norvitix.lib.metadata.reader.mp4.Mp4Reader
import com.norvitix.lib.metadata.util.HttpException
import com.norvitix.lib.metadata.util.ReadSizeUtil
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HttpReadTest {

    /**
     * The first request's header is "bytes=0-12582911" (12 MiB minus one). The test expects it
     * even though every sample file is far smaller.
     */
    private val front = "bytes=0-${ReadSizeUtil.DEFAULT_READ_SIZE - 1}"

    @Test
    fun `MP4 with moov after mdat takes a second ranged request, from a 206 and a 200 server`() = runBlocking {
        val file = Samples.m4a(moovFirst = false)
        // A 200 server ignores Range, but the reader still sends the second header, and
        // rangesAsked records it. So both modes must show the same two entries.
        for (ranges in listOf(true, false)) {
            FileServer(file, ranges).use { server ->
                HttpClient(CIO).use { client ->
                    val info = Mp4Reader().read(server.url, client, ReaderProperties())
                    assertEquals(listOf("Title"), info.values(MetadataTagField.TITLE))
                    // The value comes from mvhd: a duration of 2500 at timescale 1000, that is,
                    // 2.5 s in milliseconds.
                    assertEquals(2500L, info.streamInfo.duration)
                }
                // ftyp is 24 bytes, mdat 1008
                assertEquals(listOf(front, "bytes=1032-"), server.rangesAsked)
            }
        }
    }

    @Test
    fun `MP3 with ID3v1 reads the last 128 bytes by a second request, from a 206 and a 200 server`() = runBlocking {
        // Four 417-byte frames plus a 128-byte ID3v1 tag make 1796 bytes.
        val file = Samples.cat(Samples.mpegFrames(4), Samples.id3v1("Title", "Artist", 1, 0))
        for (ranges in listOf(true, false)) {
            FileServer(file, ranges).use { server ->
                HttpClient(CIO).use { client ->
                    val info = Mp3MetadataReader().read(server.url, client, ReaderProperties())
                    assertEquals(listOf("Title"), info.values(MetadataTagField.TITLE))
                    // constant bit rate: every byte after the tag counts as audio
                    assertEquals(file.size * 8L / 128, info.streamInfo.duration)
                }
                // The second request starts 128 bytes before the end, at byte 1668, where ID3v1
                // sits.
                assertEquals(listOf(front, "bytes=${file.size - 128}-"), server.rangesAsked)
            }
        }
    }

    @Test
    fun `a non-2xx answer is an HttpException`() = runBlocking {
        // The path "/file/missing" has two segments, so it matches no "/{name}" route and Ktor
        // answers 404.
        FileServer(ByteArray(0), ranges = true).use { server ->
            HttpClient(CIO).use { client ->
                val error = assertThrows<HttpException> { runBlocking { Mp4Reader().read(server.url + "/missing", client, ReaderProperties()) } }
                assertEquals(404, error.statusCode)
            }
        }
    }
}
