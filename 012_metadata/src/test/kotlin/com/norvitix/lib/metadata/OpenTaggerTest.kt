/*
 * Checks OpenTagger end to end. Each registered suffix is read from a local file in both letter
 * cases, and over HTTP from servers with and without range support. Bad input must come back as a
 * failed Result. Reads return a Result, so summary unwraps it with getOrThrow and compares title
 * and duration.
 */
package com.norvitix.lib.metadata

import com.norvitix.lib.metadata.Samples.FileServer
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.source.FileSource
import com.norvitix.lib.metadata.util.HttpException
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class OpenTaggerTest {

    /** A file for every suffix OpenTagger registers (strm holding a WAV): titled "Title", 2.5 s for MP4, else 500 ms. */
    private val files = mapOf(
        "mp3" to Formats.mp3(), "flac" to Formats.flac(), "ape" to Formats.ape(), "mp4" to Samples.m4a(moovFirst = true),
        "m4a" to Samples.m4a(moovFirst = false), "wav" to Formats.wav(), "dsf" to Formats.dsf(), "ogg" to Formats.ogg("vorbis"),
        "wma" to Formats.wma(), "aif" to Formats.aiff(), "aiff" to Formats.aiff(), "aifc" to Formats.aiff(aifc = true), "strm" to Formats.wav(),
    )

    private fun summary(info: Result<MetadataInfo>) =
        info.getOrThrow().run { "${values(MetadataTagField.TITLE)} ${streamInfo.duration}" }

    /**
     * The MP4 samples from Samples run 2.5 s; every other format runs 500 ms.
     */
    private fun expected(suffix: String) = "[Title] ${if (suffix == "mp4" || suffix == "m4a") 2500 else 500}"

    @Test
    fun `every registered suffix, in upper case too, from a local file`(@TempDir dir: File) = runBlocking {
        for ((suffix, bytes) in files) {
            val file = File(dir, "a.$suffix").apply { writeBytes(bytes) }
            for (asked in listOf(suffix, suffix.uppercase())) {
                // The length hint is taken from the written file.
                val info = OpenTagger.read(asked, FileSource(file.path), ReaderProperties(sourceLength = file.length()))
                assertEquals(expected(suffix), summary(info), asked)
            }
        }
    }

    @Test
    fun `every registered suffix over HTTP from a 206 and a 200 server, with the default headers`() = runBlocking {
        // The default headers are global to OpenTagger, so the finally block clears them for the
        // other tests.
        OpenTagger.setDefaultRequestHeader(mapOf("X-Client" to "tagger"))
        try {
            for ((suffix, bytes) in files) {
                // true serves 206 partial answers, false serves full 200 answers.
                for (ranges in listOf(true, false)) {
                    FileServer(bytes, ranges).use { server ->
                        HttpClient(CIO).use { client ->
                            assertEquals(expected(suffix), summary(OpenTagger.read(suffix, server.url, client, ReaderProperties())), suffix)
                        }
                        // Every request, including any follow-up range request, must carry the
                        // default header.
                        assertTrue(server.headersAsked.all { it["X-Client"] == listOf("tagger") }, suffix)
                    }
                }
            }
        } finally {
            OpenTagger.setDefaultRequestHeader(emptyMap())
        }
    }

    @Test
    fun `an unknown suffix, a broken file and an HTTP error are failed results`() = runBlocking {
        val unknown = OpenTagger.read("xyz", ByteArraySource(Formats.wav()), ReaderProperties())
        assertTrue(unknown.exceptionOrNull() is IllegalArgumentException)
        // Text padded with zeros to 200 bytes, matching the length hint given below.
        val broken = Samples.latin("not audio at all").copyOf(200)
        for (suffix in files.keys) {
            // Every reader must fail on this input.
            assertTrue(OpenTagger.read(suffix, ByteArraySource(broken), ReaderProperties(sourceLength = 200)).isFailure, suffix)
        }
        FileServer(ByteArray(0), ranges = true).use { server ->
            HttpClient(CIO).use { client ->
                val error = OpenTagger.read("ogg", server.url + "/missing", client, ReaderProperties()).exceptionOrNull()
                // A missing path makes the server answer 404, which comes back as an
                // HttpException.
                assertEquals(404, (error as HttpException).statusCode)
            }
        }
    }
}
