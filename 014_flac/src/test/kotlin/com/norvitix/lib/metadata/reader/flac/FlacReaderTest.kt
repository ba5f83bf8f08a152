/*
 * Builds a FLAC file by hand and reads it with FlacReader, both from a ByteArraySource and over
 * HTTP through FileServer. It also covers a leading ID3v2 tag, which is used instead of the Vorbis
 * comments, and a non-FLAC header, which throws. assertFlac holds the expectations shared by the
 * direct and HTTP reads.
 */
package com.norvitix.lib.metadata.reader.flac

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.Samples.FileServer
import com.norvitix.lib.metadata.Samples.JPEG
import com.norvitix.lib.metadata.Samples.be
import com.norvitix.lib.metadata.Samples.cat
import com.norvitix.lib.metadata.Samples.frame
import com.norvitix.lib.metadata.Samples.id3
import com.norvitix.lib.metadata.Samples.latin
import com.norvitix.lib.metadata.Samples.le
import com.norvitix.lib.metadata.Samples.text
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.values
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FlacReaderTest {

    /**
     * The first byte holds the last-block flag 0x80 or'ed with the type, followed by a 24-bit
     * big-endian length, as FlacHeader decodes.
     */
    private fun block(type: Int, last: Boolean, data: ByteArray) =
        cat(byteArrayOf(((if (last) 0x80 else 0) or type).toByte()), be(data.size.toLong(), 3), data)

    /**
     * A 32-bit little-endian length followed by the UTF-8 bytes, the form
     * FlacVorbisComment.readFrom expects.
     */
    private fun utf8(value: String) = value.encodeToByteArray().let { cat(le(it.size.toLong(), 4), it) }

    // 2 s at 44.1 kHz, stereo, 16 bits; comments, a picture, padding, then 1000 bytes of audio
    private val flac = cat(
        latin("fLaC"),
        block(0, false, cat(be(4096, 2), be(4096, 2), ByteArray(6), be((44100L shl 44) or (1L shl 41) or (15L shl 36) or 88200L, 8), ByteArray(16))),
        block(4, false, cat(utf8("vendor"), le(3, 4), utf8("title=Title"), utf8("TRACKNUMBER=3"), utf8("MOOD=Calm"))),
        block(6, false, cat(be(3, 4), be(10, 4), latin("image/jpeg"), be(0, 4), ByteArray(16), be(JPEG.size.toLong(), 4), JPEG)),
        block(1, true, ByteArray(10)),
        ByteArray(1000)
    )

    private fun read(file: ByteArray) = runBlocking {
        FlacReader().read(ByteArraySource(file), ReaderProperties(sourceLength = file.size.toLong()))
    }

    private fun assertFlac(info: MetadataInfo) {
        assertEquals("Vorbis Comments", info.tag.tagType)
        // The duration is 88200/44100 = 2 s, or 2000 ms. Bit rate 4 would result from the 1000
        // audio bytes (8000/2000) and also from the whole 1178-byte file, so this check does not
        // tell those two apart.
        assertEquals("44100 2 16 88200 2000 4", info.streamInfo.run { "$sampleRate $channelCount $bitsPerSample $sampleCount $duration $bitRate" })
        assertEquals(listOf("Title"), info.values(MetadataTagField.TITLE))
        assertEquals(listOf("3"), info.values(MetadataTagField.TRACK))
        assertEquals(listOf("Calm"), info.values(MetadataTagField("MOOD")))
        val cover = info.tag.get(MetadataTagField.COVER_ART).single() as ArtworkTagField
        assertEquals("image/jpeg", cover.imageType)
        assertArrayEquals(JPEG, cover.data)
    }

    @Test
    fun `stream info, Vorbis comments and picture`() = assertFlac(read(flac))

    @Test
    fun `a leading ID3v2 tag is read instead, and another header is an error`() {
        // An ID3v2 tag before "fLaC" sets the tag type and title instead of the Vorbis comments.
        val info = read(cat(id3(3, frame(3, "TIT2", text("Tagged"))), flac))
        assertEquals("ID3v2", info.tag.tagType)
        assertEquals(listOf("Tagged"), info.values(MetadataTagField.TITLE))
        // A file that starts with neither ID3 nor "fLaC" throws.
        assertThrows<IllegalStateException> { read(cat(latin("OggS"), flac)) }
    }

    @Test
    fun `over HTTP from a 206 and a 200 server`() = runBlocking {
        for (ranges in listOf(true, false)) {
            FileServer(flac, ranges).use { server ->
                HttpClient(CIO).use { client -> assertFlac(FlacReader().read(server.url, client, ReaderProperties())) }
            }
        }
    }
}
