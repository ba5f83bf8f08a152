/*
 * Runs each format reader on the files built by Formats and compares one summary line of type, tag
 * type, title and stream facts. Local reads go through a ByteArraySource with the true length. The
 * HTTP cases use FileServer and check the byte ranges each reader asks for. Other tests cover WAV
 * list entries, the APE tag choice, WMA extended items and the strm redirect.
 */
package com.norvitix.lib.metadata.reader

import com.norvitix.lib.metadata.Formats
import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.Samples
import com.norvitix.lib.metadata.Samples.FileServer
import com.norvitix.lib.metadata.Samples.JPEG
import com.norvitix.lib.metadata.Samples.cat
import com.norvitix.lib.metadata.Samples.latin
import com.norvitix.lib.metadata.Samples.le
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTag
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.model.StringTagField
import com.norvitix.lib.metadata.reader.aif.AifReader
import com.norvitix.lib.metadata.reader.ape.ApeReader
import com.norvitix.lib.metadata.reader.dsf.DsfReader
import com.norvitix.lib.metadata.reader.ogg.OggReader
import com.norvitix.lib.metadata.reader.other.ResponseTypeReader
import com.norvitix.lib.metadata.reader.wav.WavReader
import com.norvitix.lib.metadata.reader.wav.chunk.WavMidChunk
import com.norvitix.lib.metadata.reader.wma.WmaReader
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.util.ByteBuffer
import com.norvitix.lib.metadata.values
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReadersTest {

    /**
     * Wraps the bytes and passes their real length as the hint.
     */
    private fun read(reader: MetadataReader, file: ByteArray) = runBlocking {
        reader.read(ByteArraySource(file), ReaderProperties(sourceLength = file.size.toLong()))
    }

    /** Type, tag type, title, then rate, channels, bits, samples, duration and kbps. */
    private fun summary(info: MetadataInfo) = info.streamInfo.run {
        "${info.type} ${info.tag.tagType} ${info.values(MetadataTagField.TITLE)} $sampleRate $channelCount $bitsPerSample $sampleCount $duration $bitRate"
    }

    /**
     * single() fails unless exactly one cover was added.
     */
    private fun cover(info: MetadataInfo) = info.tag.get(MetadataTagField.COVER_ART).single() as ArtworkTagField

    @Test
    fun `WAV and AIFF tags after the sound data come from a second GET when the first answer ends inside it`() = runBlocking {
        // In both files, the tag chunk comes after the sound data and ends the file.
        for ((reader, file) in listOf(WavReader() to Formats.wav(id3AfterData = true), AifReader() to Formats.aiff(id3Tag = true))) {
            val local = summary(read(reader, file))
            assertTrue(local.contains("ID3v2 [Title]"), local)
            FileServer(file, ranges = true).use { server ->
                HttpClient(CIO).use { client ->
                    // A length hint of 100 makes the first request ask for 100 bytes.
                    assertEquals(local, summary(reader.read(server.url, client, ReaderProperties(sourceLength = 100))))
                }
                // The tag chunk is last and unpadded, so its 8-byte id and size start this many
                // bytes before the end.
                val tagChunk = file.size - 8 - Formats.id3Title().size
                // Expects exactly two requests: the first 100 bytes, then an open range from the
                // tag chunk to the end.
                assertEquals(listOf("bytes=0-99", "bytes=$tagChunk-"), server.rangesAsked)
            }
        }
    }

    @Test
    fun `WAV stream info and LIST INFO, and entries of other lists`() {
        // 64 kbps comes from 8000 bytes/s.
        assertEquals("Wav RIFF INFO [Title] 8000 1 8 4000 500 64", summary(read(WavReader(), Formats.wav())))
        val tag = MetadataTag()
        // An INAM of 3 bytes plus its pad byte, an unmapped IXYZ, then an entry of size 0.
        val entries = cat(latin("INAM"), le(3, 4), latin("Mid"), byteArrayOf(0), latin("IXYZ"), le(2, 4), latin("ab"), latin("1234"), le(0, 4))
        assertFalse(WavMidChunk(tag, ReaderProperties()).readChunks(ByteBuffer(entries)))
        // INAM maps to TITLE, IXYZ keeps its own id, and the zero-size entry adds nothing.
        assertEquals(listOf("TITLE=Mid", "IXYZ=ab"), tag.all.map { "${it.fieldId.name}=${(it as StringTagField).value}" })
    }

    @Test
    fun `AIFF and AIFC, with text chunks or an ID3 chunk`() {
        assertEquals("Aiff AIFF text [Title] 8000 1 8 4000 500 64", summary(read(AifReader(), Formats.aiff())))
        assertEquals("Aifc AIFF text [Title] 8000 1 8 4000 500 64", summary(read(AifReader(), Formats.aiff(aifc = true))))
        assertEquals("Aifc ID3v2 [Title] 8000 1 8 4000 500 64", summary(read(AifReader(), Formats.aiff(aifc = true, id3Tag = true))))
    }

    @Test
    fun `DSF with an ID3v2 tag at the metadata pointer, and without one`() {
        assertEquals("Dsf ID3v2 [Title] 2822400 2 1 1411200 500 5644", summary(read(DsfReader(), Formats.dsf())))
        // Pointer 0 means no tag, so the tag type and the title list are both empty.
        assertEquals("Dsf  [] 2822400 2 1 1411200 500 5644", summary(read(DsfReader(), Formats.dsf(tag = false))))
    }

    @Test
    fun `Ogg Vorbis, Opus and FLAC headers, duration from the last page`() {
        // Vorbis gives no bits per sample, hence null. The 22050 samples come from the last
        // granule at 44.1 kHz.
        assertEquals("Ogg Vorbis Comments [Title] 44100 2 null 22050 500 128", summary(read(OggReader(), Formats.ogg("vorbis"))))
        val opus = Formats.ogg("opus")
        // Opus counts at 48 kHz, less the pre-skip; the bit rate comes from the file size.
        assertEquals("Ogg Vorbis Comments [Title] 48000 2 null 24000 500 ${opus.size * 8 / 500}", summary(read(OggReader(), opus)))
        val flac = Formats.ogg("flac")
        // FLAC in Ogg gets 16 bits from STREAMINFO. Its kbps is the total bytes × 8 / 500 ms.
        assertEquals("Ogg Vorbis Comments [Title] 44100 2 16 22050 500 ${flac.size * 8 / 500}", summary(read(OggReader(), flac)))
    }

    @Test
    fun `WMA stream facts, content description and extended items with a picture`() {
        val info = read(WmaReader(), Formats.wma())
        // Tag type ASF, 22050 samples from 500 ms at 44100 Hz, and 128 kbps from the stream byte
        // rate.
        assertEquals("Wma ASF [Title] 44100 2 16 22050 500 128", summary(info))
        assertEquals(listOf("Album"), info.values(MetadataTagField.ALBUM))
        // The track DWORD comes back as text.
        assertEquals(listOf("7"), info.values(MetadataTagField.TRACK))
        assertEquals("image/jpeg", cover(info).imageType)
        assertArrayEquals(JPEG, cover(info).data)
    }

    @Test
    fun `APE 3-99 with an APEv2 tag and cover, and 3-97 with an ID3v1 tag only`() {
        val file = Formats.ape()
        val info = read(ApeReader(), file)
        // Only the APEv2 title is kept, not the ID3v1 "Other".
        assertEquals("Ape APEv2 [Title] 44100 2 16 22050 500 ${file.size * 8 / 500}", summary(info))
        assertEquals("image/jpeg", cover(info).imageType)
        assertArrayEquals(JPEG, cover(info).data)
        val old = Formats.ape(newHeader = false)
        // Without an APE tag, the ID3v1 tag supplies the title.
        assertEquals("Ape ID3V1 [Title] 44100 2 16 22050 500 ${old.size * 8 / 500}", summary(read(ApeReader(), old)))
    }

    @Test
    fun `strm text holding a URL fails locally, and over HTTP its URL is followed`() = runBlocking {
        FileServer(Formats.dsf(), ranges = true).use { audio ->
            val strm = latin("${audio.url}\n")
            // Read locally, the strm text is not followed, so the read fails.
            assertTrue(runCatching { ResponseTypeReader().read(ByteArraySource(strm), ReaderProperties()) }.isFailure)
            FileServer(strm, ranges = false).use { text ->
                HttpClient(CIO).use { client ->
                    assertEquals("Dsf ID3v2 [Title]", summary(ResponseTypeReader().read(text.url, client, ReaderProperties())).substringBefore(" 2822400"))
                }
            }
        }
    }
}
