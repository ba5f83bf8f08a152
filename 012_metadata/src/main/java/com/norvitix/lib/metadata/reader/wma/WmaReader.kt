/*
 * Parses the ASF header of a WMA file into a MetadataInfo. read checks the header GUID, then walks
 * the counted objects and sends four known kinds to their own readers. Every object, handled or
 * not, is then skipped to its stated end. The file and stream property readers both fill the
 * shared streamInfo, and each one recomputes the sample count, so the count comes out right in
 * either object order. The two description readers add text tags, and a WM/Picture bytes item is
 * parsed as cover art from its own byte source.
 */
package com.norvitix.lib.metadata.reader.wma

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.reader.MetadataReader
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.Http
import com.norvitix.lib.metadata.util.ReadSizeUtil
import io.ktor.client.HttpClient

/**
 * WMA: the ASF header object at the front (GUID, 64-bit LE size, object count, two reserved
 * bytes), whose objects hold the stream facts and the tags. All little-endian, text UTF-16LE.
 */
class WmaReader : MetadataReader {

    companion object {
        /**
         * GUIDs are kept in the text form that guid() produces and are compared as strings against
         * the ids read from each object.
         */
        private const val HEADER = "75B22630-668E-11CF-A6D9-00AA0062CE6C"
        private const val FILE_PROPERTIES = "8CABDCA1-A947-11CF-8EE4-00C00C205365"
        private const val STREAM_PROPERTIES = "B7DC0791-A9B7-11CF-8EE6-00C00C205365"
        private const val AUDIO_MEDIA = "F8699E40-5B4D-11CF-A8FD-00805F5C442B"
        private const val CONTENT_DESCRIPTION = "75B22633-668E-11CF-A6D9-00AA0062CE6C"
        private const val EXTENDED_CONTENT_DESCRIPTION = "D2D0A440-E307-11D2-97F0-00A0C95EA850"

        /**
         * The fields of the content description, in their order.
         */
        private val DESCRIPTION_FIELDS = listOf(
            MetadataTagField.TITLE,
            MetadataTagField.ARTIST,
            MetadataTagField("COPYRIGHT"),
            MetadataTagField.COMMENT,
            MetadataTagField("RATING"),
        )

        /**
         * Maps extended item names to common fields. Any other name is kept as a field under its
         * own name.
         */
        private val EXTENDED_FIELDS = mapOf(
            "WM/AlbumTitle" to MetadataTagField.ALBUM,
            "WM/AlbumArtist" to MetadataTagField.ALBUM_ARTIST,
            "WM/Year" to MetadataTagField.YEAR,
            "WM/Genre" to MetadataTagField.GENRE,
            "WM/TrackNumber" to MetadataTagField.TRACK,
            "WM/PartOfSet" to MetadataTagField.DISC_NO,
            "WM/Composer" to MetadataTagField.COMPOSER,
            "WM/Writer" to MetadataTagField.LYRICIST,
            "WM/Lyrics" to MetadataTagField.LYRICS,
        )

        /**
         * Byte order of a GUID: the first three groups little-endian, the rest as written.
         */
        private val GUID_ORDER = intArrayOf(3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15)

        /**
         * Prints the 16 bytes in GUID_ORDER and turns each -1 into a dash. The result is 32
         * upper-case hex digits and four dashes, the same form as the constants.
         */
        private fun guid(bytes: ByteArray): String =
            GUID_ORDER.joinToString("") { if (it < 0) "-" else "%02X".format(bytes[it]) }

        /**
         * Trailing NULs are trimmed. A terminated value such as "Title" plus its NUL, 12 bytes in
         * all, gives "Title".
         */
        private fun utf16(bytes: ByteArray): String = String(bytes, Charsets.UTF_16LE).trimEnd('\u0000')
    }

    /**
     * Gets a read size from the length hint and hands this reader to Http.request, which supplies
     * the bytes for the source-based read.
     */
    override suspend fun read(url: String, httpClient: HttpClient, properties: ReaderProperties): MetadataInfo {
        val readSize: Int = ReadSizeUtil.getReadSize(properties.sourceLength)
        return Http.request(url, httpClient, this, readSize, properties)
    }

    override suspend fun read(metaSource: MetaSource, properties: ReaderProperties): MetadataInfo {
        val info = MetadataInfo(AudioFileType.Wma)
        val header = guid(metaSource.readByteArray(16))
        if (header != HEADER) {
            throw IllegalStateException("not support header $header")
        }
        // The header object's own size is not needed, because the walk is driven by the object
        // count.
        metaSource.skip(8) // size
        val count = metaSource.readIntLe()
        metaSource.skip(2)
        // Each object starts with a 16-byte GUID and an 8-byte size, and that size includes those
        // 24 bytes.
        repeat(count) {
            val start = metaSource.getPosition()
            val id = guid(metaSource.readByteArray(16))
            val size = metaSource.readLongLe()
            when (id) {
                FILE_PROPERTIES -> readFileProperties(metaSource, info)
                STREAM_PROPERTIES -> readStreamProperties(metaSource, info)
                CONTENT_DESCRIPTION -> readContentDescription(metaSource, info)
                EXTENDED_CONTENT_DESCRIPTION -> readExtendedContentDescription(metaSource, info)
            }
            // Moves to start + size, whatever the handler consumed. This passes over unknown
            // objects, non-audio streams and unread trailing fields, so the next GUID is read at
            // the right place.
            metaSource.skip(start + size - metaSource.getPosition())
        }
        return info
    }

    /**
     * File id, file size, creation date, packet count, play duration (100 ns), send duration,
     * preroll (ms).
     */
    private suspend fun readFileProperties(source: MetaSource, info: MetadataInfo) {
        // Skips the file id (16 bytes), then the file size, creation date and packet count (8
        // bytes each).
        source.skip(40)
        val playDuration = source.readLongLe()
        // Send duration, not used.
        source.skip(8)
        // Play duration in 100 ns units divided by 10000 gives ms, and the preroll, already in ms,
        // is subtracted: 35,000,000 gives 3500, minus 3000 leaves 500 ms.
        info.streamInfo.duration = playDuration / 10000L - source.readLongLe()
        setSampleCount(info)
    }

    /**
     * Stream type, error correction type, time offset, data lengths, flags, reserved, then for
     * audio a WAVEFORMATEX: format tag, channels, rate, bytes per second, block align, bits.
     */
    private suspend fun readStreamProperties(source: MetaSource, info: MetadataInfo) {
        // Only an audio stream carries a WAVEFORMATEX. For any other stream type, the caller's
        // skip moves past the object.
        if (guid(source.readByteArray(16)) != AUDIO_MEDIA) {
            return
        }
        // Skips the error correction type GUID, time offset, the two data lengths, flags and
        // reserved field, 38 bytes in all.
        source.skip(16 + 8 + 4 + 4 + 2 + 4)
        val streamInfo = info.streamInfo
        streamInfo.formatType = source.readUShortLe().toInt()
        streamInfo.channelCount = source.readUShortLe().toInt()
        streamInfo.sampleRate = source.readIntLe()
        val byteRate = source.readIntLe()
        streamInfo.byteRate = byteRate
        // kbps comes from bytes per second: 16000 * 8 / 1000 = 128.
        streamInfo.bitRate = byteRate * 8 / 1000
        // Block align, not kept.
        source.skip(2)
        streamInfo.bitsPerSample = source.readUShortLe().toInt()
        setSampleCount(info)
    }

    /**
     * Five lengths, then title, author, copyright, description and rating.
     */
    private suspend fun readContentDescription(source: MetaSource, info: MetadataInfo) {
        // All five lengths come before any text, so they are read first. Each is a byte count of
        // UTF-16LE data.
        val lengths = List(DESCRIPTION_FIELDS.size) { source.readUShortLe().toInt() }
        for ((index, field) in DESCRIPTION_FIELDS.withIndex()) {
            val value = utf16(source.readByteArray(lengths[index]))
            // A zero length or an all-NUL value adds no field.
            if (value.isNotEmpty()) {
                info.tag.add(field, value, Charsets.UTF_16LE)
            }
        }
        info.tag.tagType = "ASF"
    }

    /**
     * A count, then each name, value type and value: 0 text, 1 bytes, 2 BOOL, 3 DWORD, 4 QWORD,
     * 5 WORD (numbers little-endian). Names without a field of their own keep their name.
     */
    private suspend fun readExtendedContentDescription(source: MetaSource, info: MetadataInfo) {
        // Each item holds a name length and name, a value type, and a value length and value, with
        // all lengths in bytes.
        repeat(source.readUShortLe().toInt()) {
            val name = utf16(source.readByteArray(source.readUShortLe().toInt()))
            val type = source.readUShortLe().toInt()
            val value = source.readByteArray(source.readUShortLe().toInt())
            val text = when (type) {
                0 -> utf16(value)
                // Numbers of any width are folded from the last byte down, so the first byte ends
                // up lowest. The DWORD 07 00 00 00 gives 7, which is kept as the text "7".
                2, 3, 4, 5 -> value.foldRight(0L) { byte, acc -> (acc shl 8) or (byte.toLong() and 0xFF) }.toString()
                else -> null
            }
            // A picture is read only from a bytes value. Its own ByteArraySource keeps the parse
            // inside that value.
            if (name == "WM/Picture" && type == 1) {
                readPicture(ByteArraySource(value), info)
            } else if (!text.isNullOrEmpty()) {
                info.tag.add(EXTENDED_FIELDS[name] ?: MetadataTagField(name), text, Charsets.UTF_16LE)
            }
        }
        info.tag.tagType = "ASF"
    }

    /**
     * Picture type, data length, MIME type and description (NUL-terminated UTF-16LE), the data.
     */
    private suspend fun readPicture(source: MetaSource, info: MetadataInfo) {
        // Picture type byte, not kept.
        source.skip(1)
        val length = source.readIntLe()
        // MIME type. The description after it is read only to reach the image data.
        val mime = readUtf16z(source)
        readUtf16z(source)
        info.tag.add(ArtworkTagField(mime, source.readByteArray(length)))
    }

    /**
     * Reads 16-bit units up to a zero unit and turns each unit into one char. The terminator is
     * consumed but not kept.
     */
    private suspend fun readUtf16z(source: MetaSource): String {
        var text = ""
        var char = source.readUShortLe().toInt()
        while (char != 0) {
            text += char.toChar()
            char = source.readUShortLe().toInt()
        }
        return text
    }

    /**
     * Returns early until a sample rate is known, and otherwise uses whatever duration is set at
     * that moment: 500 ms at 44100 Hz gives 22050.
     */
    private fun setSampleCount(info: MetadataInfo) {
        val sampleRate = info.streamInfo.sampleRate ?: return
        info.streamInfo.sampleCount = info.streamInfo.duration * sampleRate / 1000L
    }
}
