/*
 * Runs the WAV chunk parsers directly, without a file reader. ChunkHeader reads an id, and
 * WavFormatChunk fills the stream info from a fmt payload. WavId3Chunk and WavInfoChunk then add
 * to the same tag, so one MetadataInfo collects the results of all three.
 */
package com.norvitix.lib.metadata.reader.wav

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.Samples.cat
import com.norvitix.lib.metadata.Samples.frame
import com.norvitix.lib.metadata.Samples.id3
import com.norvitix.lib.metadata.Samples.latin
import com.norvitix.lib.metadata.Samples.le
import com.norvitix.lib.metadata.Samples.text
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.reader.wav.chunk.ChunkHeader
import com.norvitix.lib.metadata.reader.wav.chunk.WavFormatChunk
import com.norvitix.lib.metadata.reader.wav.chunk.WavId3Chunk
import com.norvitix.lib.metadata.reader.wav.chunk.WavInfoChunk
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.util.ByteBuffer
import com.norvitix.lib.metadata.values
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WavChunkTest {

    @Test
    fun `fmt, id3 and INFO chunks fill stream info and tag`() = runBlocking {
        val info = MetadataInfo(AudioFileType.Wav)
        val header = ChunkHeader()
        // The source supplies only the four id bytes.
        header.readHeader(ByteArraySource(latin("fmt ")))
        assertEquals("fmt ", header.chunkId)
        // All fields are little-endian: format 1, 2 channels, 44100 Hz, byte rate 176400, block
        // align 4 and 16 bits.
        val fmt = cat(le(1, 2), le(2, 2), le(44100, 4), le(176400, 4), le(4, 2), le(16, 2))
        WavFormatChunk(info.streamInfo, fmt, header).readChunk()
        // 176400*8/1000 = 1411.2, which truncates to 1411 kbps.
        assertEquals(listOf(44100, 2, 16, 1411), info.streamInfo.run { listOf(sampleRate, channelCount, bitsPerSample, bitRate) })
        assertTrue(WavId3Chunk(info.tag, ReaderProperties(), id3(4, frame(4, "TIT2", text("Song"))), header).readChunk())
        // IART declares size 5 ("Band" plus NUL) and is padded with one byte to an even length.
        // ICRD's size 4 needs no padding.
        val list = cat(latin("IART"), le(5, 4), latin("Band"), byteArrayOf(0, 0), latin("ICRD"), le(4, 4), latin("2001"))
        assertTrue(WavInfoChunk(info.tag).readChunks(ByteBuffer(list), ReaderProperties()))
        // The title comes from the ID3 chunk, while artist and year come from INFO.
        assertEquals(listOf("Song"), info.values(MetadataTagField.TITLE))
        assertEquals(listOf("Band"), info.values(MetadataTagField.ARTIST))
        assertEquals(listOf("2001"), info.values(MetadataTagField.YEAR))
    }
}
