/*
 * Feeds in-memory MP3 files to Mp3MetadataReader through a ByteArraySource with the real
 * sourceLength. It checks ID3v2 in versions 2.2 to 2.4, including unsynchronisation, an extended
 * header and a data length indicator. It also checks the ID3v1 tag at the end, stream info from
 * plain and Xing frames, and the error raised when neither a tag nor a frame header exists.
 */
package com.norvitix.lib.metadata.reader.mp3

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.Samples.JPEG
import com.norvitix.lib.metadata.Samples.apic
import com.norvitix.lib.metadata.Samples.be
import com.norvitix.lib.metadata.Samples.cat
import com.norvitix.lib.metadata.Samples.frame
import com.norvitix.lib.metadata.Samples.id3
import com.norvitix.lib.metadata.Samples.id3v1
import com.norvitix.lib.metadata.Samples.latin
import com.norvitix.lib.metadata.Samples.mpegFrames
import com.norvitix.lib.metadata.Samples.text
import com.norvitix.lib.metadata.Samples.unsync
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.values
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.source.ByteArraySource
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class Mp3MetadataReaderTest {

    /**
     * sourceLength gives the reader the file end, where ID3v1 is found and from which constant bit
     * rate duration is derived.
     */
    private fun read(file: ByteArray): MetadataInfo = runBlocking {
        Mp3MetadataReader().read(ByteArraySource(file), ReaderProperties(sourceLength = file.size.toLong()))
    }

    @Test
    fun `ID3v2 tags, cover and constant bit rate duration`() {
        val tag = id3(
            3, frame(3, "TIT2", text("Title")), frame(3, "TPE1", text("Artist")), frame(3, "TALB", text("Album")),
            frame(3, "TRCK", text("3/10")), frame(3, "TCON", text("(17)")), frame(3, "APIC", apic(JPEG)), ByteArray(20)
        )
        val info = read(cat(tag, mpegFrames(10)))
        assertEquals("ID3v2", info.tag.tagType)
        // TCON "(17)" is the ID3v1 genre index 17, reported as "Rock".
        assertEquals(listOf("Title", "Artist", "Album", "3/10", "Rock"),
            listOf(MetadataTagField.TITLE, MetadataTagField.ARTIST, MetadataTagField.ALBUM, MetadataTagField.TRACK, MetadataTagField.GENRE).map { info.values(it).single() })
        val cover = info.tag.get(MetadataTagField.COVER_ART).single() as ArtworkTagField
        assertEquals("image/jpeg", cover.imageType)
        assertArrayEquals(JPEG, cover.data)
        assertEquals(44100, info.streamInfo.sampleRate)
        assertEquals(2, info.streamInfo.channelCount)
        assertEquals(128, info.streamInfo.bitRate)
        // Ten 417-byte frames give 4170 audio bytes; 4170*8/128 = 260 ms after integer division.
        assertEquals(4170L * 8 / 128, info.streamInfo.duration)
    }

    @Test
    fun `ID3v1 at the end and Xing VBR duration`() {
        // The Xing header claims 100 frames while only 10 exist, so the duration must come from
        // Xing, not the file length.
        val info = read(cat(mpegFrames(10, xingFrames = 100), id3v1("Old title", "Old artist", 7, 17)))
        assertEquals("ID3V1", info.tag.tagType)
        assertEquals(listOf("Old title"), info.values(MetadataTagField.TITLE))
        assertEquals(listOf("Old artist"), info.values(MetadataTagField.ARTIST))
        assertEquals(listOf("7"), info.values(MetadataTagField.TRACK))
        // 100*1152*1000/44100 gives 2612 ms.
        assertEquals(100L * 1152 * 1000 / 44100, info.streamInfo.duration)
        assertEquals(100 * 1152L, info.streamInfo.sampleCount)
        // The Xing byte count 41700*8/2612 gives 127 kbps.
        assertEquals((41700L * 8 / info.streamInfo.duration).toInt(), info.streamInfo.bitRate)
    }

    @Test
    fun `ID3v2 2-2, 2-3 and 2-4 frame sizes, extended header and unsynchronisation`() {
        // A 301-byte frame body is 0x12D plainly but 00 00 02 2D sync-safe, so reading with the
        // wrong size rule misparses.
        val long = "x".repeat(300)
        // 2.2: 3-char ids, 3-byte sizes, PIC with a format
        val v2 = read(cat(id3(2, frame(2, "TT2", text(long)), frame(2, "PIC", cat(byteArrayOf(0), latin("PNG"), byteArrayOf(3, 0), JPEG))), mpegFrames(2)))
        assertEquals(listOf(long), v2.values(MetadataTagField.TITLE))
        assertEquals("image/png", (v2.tag.get(MetadataTagField.COVER_ART).single() as ArtworkTagField).imageType)
        // 2.3: an extended header (size 6, flags, padding size), whole tag unsynchronised, plain 32-bit frame sizes
        val v3 = read(cat(id3(3, unsync(cat(be(6, 4), ByteArray(6), frame(3, "TIT2", text(long)), frame(3, "APIC", apic(JPEG)))), flags = 0xC0), mpegFrames(2)))
        assertEquals(listOf(long), v3.values(MetadataTagField.TITLE))
        assertArrayEquals(JPEG, (v3.tag.get(MetadataTagField.COVER_ART).single() as ArtworkTagField).data)
        // 2.4: sync-safe sizes, a frame with its own unsynchronisation and data length indicator, NUL-separated values
        val picture = cat(be(apic(JPEG).size.toLong(), 4), unsync(apic(JPEG)))
        // Format flags 0x03 mark frame unsynchronisation and the data length indicator.
        val v4 = read(cat(id3(4, frame(4, "TIT2", text(long)), frame(4, "APIC", picture, flags = 0x03), frame(4, "TPE1", text("A\u0000B"))), mpegFrames(2)))
        assertEquals(listOf(long), v4.values(MetadataTagField.TITLE))
        assertArrayEquals(JPEG, (v4.tag.get(MetadataTagField.COVER_ART).single() as ArtworkTagField).data)
        // In 2.4 a NUL separates multiple values of one text frame.
        assertEquals(listOf("A", "B"), v4.values(MetadataTagField.ARTIST))
    }

    @Test
    fun `no ID3 tag and no frame header is an error`() {
        // Bytes that are all 7 hold neither "ID3" nor an 0xFF sync byte.
        assertThrows<IllegalStateException> { read(ByteArray(70_000) { 7 }) }
    }
}
