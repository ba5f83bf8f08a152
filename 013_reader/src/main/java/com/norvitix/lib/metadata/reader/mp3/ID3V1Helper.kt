/*
 * Parses a fixed 128-byte ID3v1 block into title, artist, album, year, genre and track fields on a
 * MetadataTag. readId3v1 reads the block from a MetaSource and checks its marker, while
 * parseTagWithoutHeader takes bytes that already lack it. Both hand off to parseTag, which counts
 * offsets from the start of the marker. An optional charset detector sees the text before any
 * field is decoded, so all fields share one charset.
 */
package com.norvitix.lib.metadata.reader.mp3

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.MetadataTag
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.model.StringTagField
import com.norvitix.lib.metadata.reader.CharsetDetector
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.decodeToStringRemoveEmpty
import java.nio.charset.Charset

internal object ID3V1Helper {

    const val TAG_LENGTH = 128

    /**
     * Consumes TAG_LENGTH bytes from the source's current position. Returns false when they do not
     * start with the marker, and then adds nothing to metadataTag.
     */
    suspend fun readId3v1(
        metaSource: MetaSource,
        metadataTag: MetadataTag,
        readerProperties: ReaderProperties,
    ): Boolean {
        val tagBuffer = ByteArray(TAG_LENGTH)
        metaSource.readFully(tagBuffer, 0, TAG_LENGTH)
        if (tagBuffer.decodeToString(0, 3) != "TAG") {
            return false
        }
        parseTag(tagBuffer, readerProperties, metadataTag)
        return true
    }

    fun parseTagWithoutHeader(
        buffer: ByteArray,
        readerProperties: ReaderProperties,
        metadataTag: MetadataTag,
    ) {
        // Three zero bytes take the marker's place so every offset in parseTag still applies. The
        // buffer needs at least 125 bytes, or reading index 127 throws.
        parseTag(ByteArray(3) + buffer, readerProperties, metadataTag)
    }

    private fun parseTag(tagBuffer: ByteArray, readerProperties: ReaderProperties, metadataTag: MetadataTag) {
        var detectedCharSet: Charset? = null
        val detector: CharsetDetector? = readerProperties.charsetDetectorFactory?.create()
        // ID3v1.1 keeps the track number in the last byte of the comment field
        val hasTrackNumber =
            if (tagBuffer[125].toInt() == 0) {
                true
            } else (tagBuffer[126] > 0 && tagBuffer[126] <= 30.inv().toByte())
        // With a track number, the comment field shrinks to 28 bytes, followed by a zero byte and
        // the track byte.
        val fieldLength = if (hasTrackNumber) 28 else 30
        val titleLength = 30
        val artistLength = 30
        val albumLength = 30
        // The year never reaches the detector. The comment field reaches it only when
        // hasTrackNumber holds, starting at offset 97.
        if (detector != null) {
            detector.handleData(tagBuffer, 3, titleLength)
            detector.handleData(tagBuffer, 3 + titleLength, artistLength)
            detector.handleData(tagBuffer, 3 + titleLength + artistLength, albumLength)
            if (hasTrackNumber) {
                detector.handleData(
                    tagBuffer,
                    3 + titleLength + artistLength + albumLength + 4,
                    fieldLength
                )
            }
            detectedCharSet = detector.detectedCharset
        }
        val charset = readerProperties.getCharset(detectedCharSet)
        // Fields follow the marker back to back: title at 3, artist at 33, album at 63, year at 93
        // and comment at 97.
        var currentIndex = 3

        val title = tagBuffer.decodeToStringRemoveEmpty(charset, currentIndex, titleLength).trimEnd()
        currentIndex += titleLength
        val artist = tagBuffer.decodeToStringRemoveEmpty(charset, currentIndex, artistLength).trimEnd()
        currentIndex += artistLength
        val album = tagBuffer.decodeToStringRemoveEmpty(charset, currentIndex, albumLength).trimEnd()
        currentIndex += albumLength
        val year = tagBuffer.decodeToStringRemoveEmpty(charset, currentIndex, 4).trimEnd()
        currentIndex += 4
        var track = 0
        if (hasTrackNumber) {
            // 97 + 29 gives offset 126. Masking with 0xFF keeps bytes above 127 positive, so 0xC8
            // yields track 200.
            track = (tagBuffer[currentIndex + 29].toInt() and 0xFF)
            tagBuffer.decodeToStringRemoveEmpty(charset, currentIndex, fieldLength).trimEnd()
        } else {
            tagBuffer.decodeToStringRemoveEmpty(charset, currentIndex, fieldLength).trimEnd()
        }
        // The genre byte is stored as its signed decimal text, so 0xFF becomes "-1".
        val genre = tagBuffer[127]
        metadataTag.add(StringTagField(MetadataTagField.TITLE, title, charset))
        metadataTag.add(StringTagField(MetadataTagField.ARTIST, artist, charset))
        metadataTag.add(StringTagField(MetadataTagField.ALBUM, album, charset))
        metadataTag.add(StringTagField(MetadataTagField.YEAR, year, charset))
        metadataTag.add(StringTagField(MetadataTagField.GENRE, genre.toString(), charset))
        metadataTag.add(StringTagField(MetadataTagField.TRACK, track.toString(), charset))

        metadataTag.tagType = "ID3V1"
    }
}
