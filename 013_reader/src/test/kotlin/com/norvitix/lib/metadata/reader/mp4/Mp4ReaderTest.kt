/*
 * Reads the Samples M4A from a ByteArraySource with moov both before and after mdat. It expects
 * identical iTunes items, reverse-DNS item, cover and stream info either way.
 */
package com.norvitix.lib.metadata.reader.mp4

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.Samples
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.values
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class Mp4ReaderTest {

    @Test
    fun `iTunes and reverse-DNS items, cover and stream info with moov before and after mdat`() = runBlocking {
        for (moovFirst in listOf(true, false)) {
            val file = Samples.m4a(moovFirst)
            val info = Mp4Reader().read(ByteArraySource(file), ReaderProperties(sourceLength = file.size.toLong()))
            assertEquals("mp4", info.tag.tagType)
            assertEquals(listOf("Title"), info.values(MetadataTagField.TITLE))
            assertEquals(listOf("Artist"), info.values(MetadataTagField.ARTIST))
            // The trkn payload holds 3 of 10, but only the number is reported. Likewise only disk
            // 1 of 2 becomes "1".
            assertEquals(listOf("3"), info.values(MetadataTagField.TRACK))
            assertEquals(listOf("1"), info.values(MetadataTagField.DISC_NO))
            assertEquals(listOf("Rock"), info.values(MetadataTagField.GENRE))
            // LYRICIST comes from the "----" item by its mean and name, not from a four-character
            // code.
            assertEquals(listOf("Writer"), info.values(MetadataTagField.LYRICIST))
            val cover = info.tag.get(MetadataTagField.COVER_ART).single() as ArtworkTagField
            // The image type comes from data type 13, not a MIME string as in the ID3 and FLAC
            // tests.
            assertEquals("COVERART_JPEG", cover.imageType)
            assertArrayEquals(Samples.JPEG, cover.data)
            assertEquals(2500L, info.streamInfo.duration)
            assertEquals(44100, info.streamInfo.sampleRate)
            assertEquals(2, info.streamInfo.channelCount)
        }
    }
}
