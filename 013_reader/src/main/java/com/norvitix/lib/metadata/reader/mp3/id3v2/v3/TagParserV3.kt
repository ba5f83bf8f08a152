package com.norvitix.lib.metadata.reader.mp3.id3v2.v3

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.model.MetadataTag
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.reader.mp3.id3v2.Id3v2ExtendedHeader
import com.norvitix.lib.metadata.reader.mp3.id3v2.Id3v2Header
import com.norvitix.lib.metadata.reader.mp4.field.GenreTypes
import com.norvitix.lib.metadata.source.MetaSource
import java.nio.charset.Charset

/**
 * Parses the frames of an ID3v2 tag body into a MetadataTag. Version 2.3 rules, with those of 2.2
 * (3-char ids, 3-byte sizes) and 2.4 (sync-safe sizes, per-frame unsynchronisation and data length)
 * keyed on the header's version.
 */
open class TagParserV3(private val id3v2Header: Id3v2Header) {

    /**
     * length is the byte count of the body in source, tag-level unsynchronisation already undone.
     */
    suspend fun parse(source: MetaSource, length: Int, tag: MetadataTag, properties: ReaderProperties) {
        val version = id3v2Header.version
        if (id3v2Header.extendedHeader && version == 3) {
            Id3v2ExtendedHeader(source)
        } else if (id3v2Header.extendedHeader && version == 4) {
            // 2.4: a sync-safe size that counts itself
            source.skip(Id3v2Header.syncSafe(source.readInt()) - 4L)
        }
        val idLength = if (version == 2) 3 else 4
        val headerLength = if (version == 2) 6 else 10
        while (length - source.getPosition() >= headerLength) {
            val id = source.readString(idLength.toLong())
            if (id[0] == '\u0000') {
                break // padding
            }
            val size = when (version) {
                2 -> source.readByteArray(3).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
                3 -> source.readInt()
                else -> Id3v2Header.syncSafe(source.readInt())
            }
            val flags = if (version == 2) 0 else source.readUShort().toInt()
            if (size < 0 || size > length - source.getPosition()) {
                break
            }
            val data = frameData(source.readByteArray(size), flags) ?: continue
            readFrame(FRAME_IDS_V2[id] ?: id, data, tag, properties)
        }
    }

    /**
     * The frame's content with grouping id and data length dropped and unsynchronisation undone;
     * null for compressed or encrypted frames, which are skipped.
     */
    private fun frameData(data: ByteArray, flags: Int): ByteArray? {
        if (id3v2Header.version == 3) {
            if (flags and 0xC0 != 0) return null
            return if (flags and 0x20 != 0) data.copyOfRange(1, data.size) else data
        }
        if (flags and 0x0C != 0) return null
        val skip = (if (flags and 0x40 != 0) 1 else 0) + (if (flags and 0x01 != 0) 4 else 0)
        val content = data.copyOfRange(skip.coerceAtMost(data.size), data.size)
        return if (flags and 0x02 != 0 || id3v2Header.unsynchronisation) resynchronise(content) else content
    }

    private fun readFrame(id: String, data: ByteArray, tag: MetadataTag, properties: ReaderProperties) {
        if (data.isEmpty()) return
        val encoding = data[0].toInt()
        when {
            id == "APIC" || id == "PIC" -> {
                // APIC: MIME type, NUL; PIC: a 3-char format. Then the picture type and description.
                val mimeEnd = if (id == "PIC") 4 else terminator(data, 1, 0)
                val mime = if (id == "PIC") {
                    val format = String(data, 1, 3, Charsets.ISO_8859_1).lowercase()
                    "image/" + if (format == "jpg") "jpeg" else format
                } else {
                    String(data, 1, mimeEnd - 1, Charsets.ISO_8859_1)
                }
                val descriptionStart = mimeEnd + if (id == "PIC") 1 else 2
                val descriptionEnd = terminator(data, descriptionStart, encoding)
                val imageStart = (descriptionEnd + width(encoding)).coerceAtMost(data.size)
                tag.add(ArtworkTagField(mime, data.copyOfRange(imageStart, data.size)))
            }

            id == "COMM" || id == "USLT" || id == "TXXX" -> {
                // COMM and USLT: a 3-byte language, then a description and the text; TXXX: a
                // description that names the field, then the value.
                val descriptionStart = if (id == "TXXX") 1 else 4
                val descriptionEnd = terminator(data, descriptionStart, encoding)
                val textStart = (descriptionEnd + width(encoding)).coerceAtMost(data.size)
                val charset = charset(encoding, data, textStart, data.size - textStart, properties)
                val field = when (id) {
                    "COMM" -> MetadataTagField.COMMENT
                    "USLT" -> MetadataTagField.LYRICS
                    else -> MetadataTagField(decode(data, descriptionStart, descriptionEnd - descriptionStart, charset))
                }
                tag.add(field, decode(data, textStart, data.size - textStart, charset), charset)
            }

            id.startsWith("T") -> {
                val charset = charset(encoding, data, 1, data.size - 1, properties)
                val field = TEXT_FIELDS[id] ?: MetadataTagField(id)
                // 2.4 separates several values with NUL
                decode(data, 1, data.size - 1, charset).split('\u0000').filter { it.isNotEmpty() }.forEach {
                    tag.add(field, if (field == MetadataTagField.GENRE) genre(it) else it, charset)
                }
            }
        }
    }

    /**
     * The text encoding byte: 0 ISO-8859-1 (or what the detector finds), 1 UTF-16 with BOM,
     * 2 UTF-16BE, 3 UTF-8.
     */
    private fun charset(encoding: Int, data: ByteArray, offset: Int, length: Int, properties: ReaderProperties): Charset =
        when (encoding) {
            1 -> Charsets.UTF_16
            2 -> Charsets.UTF_16BE
            3 -> Charsets.UTF_8
            else -> properties.getCharset(properties.charsetDetectorFactory?.create()?.run {
                handleData(data, offset, length)
                detectedCharset
            })
        }

    private fun decode(data: ByteArray, offset: Int, length: Int, charset: Charset): String =
        String(data, offset, length.coerceAtLeast(0), charset).replace("\uFEFF", "").trimEnd('\u0000')

    private fun width(encoding: Int): Int = if (encoding == 1 || encoding == 2) 2 else 1

    /**
     * Index of the NUL (two NULs, aligned, in UTF-16) ending a string at start; data.size if none.
     */
    private fun terminator(data: ByteArray, start: Int, encoding: Int): Int {
        val width = width(encoding)
        var i = start
        while (i + width <= data.size) {
            if (data[i].toInt() == 0 && (width == 1 || data[i + 1].toInt() == 0)) return i
            i += width
        }
        return data.size
    }

    /**
     * "(17)" or "17" gives "Rock" from the ID3v1 list; "(17)Text" gives "Text".
     */
    private fun genre(value: String): String {
        val match = GENRE_REFERENCE.matchEntire(value)
            ?: return value.toIntOrNull()?.let { GenreTypes.instanceOf.getValueForId(it) } ?: value
        return match.groupValues[2].ifEmpty { GenreTypes.instanceOf.getValueForId(match.groupValues[1].toInt()) ?: value }
    }

    companion object {

        private val GENRE_REFERENCE = Regex("""\((\d+)\)(.*)""")

        private val TEXT_FIELDS = mapOf(
            "TIT2" to MetadataTagField.TITLE,
            "TPE1" to MetadataTagField.ARTIST,
            "TALB" to MetadataTagField.ALBUM,
            "TPE2" to MetadataTagField.ALBUM_ARTIST,
            "TYER" to MetadataTagField.YEAR,
            "TDRC" to MetadataTagField.YEAR,
            "TCON" to MetadataTagField.GENRE,
            "TRCK" to MetadataTagField.TRACK,
            "TPOS" to MetadataTagField.DISC_NO,
            "TCOM" to MetadataTagField.COMPOSER,
            "TEXT" to MetadataTagField.LYRICIST,
        )

        /**
         * Version 2.2 ids of the frames read here, by their 2.3 ids.
         */
        private val FRAME_IDS_V2 = mapOf(
            "TT2" to "TIT2", "TP1" to "TPE1", "TAL" to "TALB", "TP2" to "TPE2", "TYE" to "TYER",
            "TCO" to "TCON", "TRK" to "TRCK", "TPA" to "TPOS", "TCM" to "TCOM", "TXT" to "TEXT",
            "TXX" to "TXXX", "COM" to "COMM", "ULT" to "USLT",
        )

        /**
         * Undoes unsynchronisation: drops each 0x00 that follows 0xFF.
         */
        fun resynchronise(data: ByteArray): ByteArray {
            val out = java.io.ByteArrayOutputStream(data.size)
            for (i in data.indices) {
                if (i > 0 && data[i].toInt() == 0 && data[i - 1].toInt() == -1) continue
                out.write(data[i].toInt())
            }
            return out.toByteArray()
        }
    }
}
