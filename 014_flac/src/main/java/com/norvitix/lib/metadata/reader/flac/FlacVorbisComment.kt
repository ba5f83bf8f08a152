package com.norvitix.lib.metadata.reader.flac

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.model.MetadataTag
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.source.MetaSource

/**
 * VORBIS_COMMENT and PICTURE blocks; each read stops at the end of its block.
 */
object FlacVorbisComment {

    class VorbisComment(val vendor: String, val entries: List<String>)

    private val FIELDS = mapOf(
        "TITLE" to MetadataTagField.TITLE,
        "ARTIST" to MetadataTagField.ARTIST,
        "ALBUM" to MetadataTagField.ALBUM,
        "ALBUMARTIST" to MetadataTagField.ALBUM_ARTIST,
        "DATE" to MetadataTagField.YEAR,
        "YEAR" to MetadataTagField.YEAR,
        "GENRE" to MetadataTagField.GENRE,
        "TRACKNUMBER" to MetadataTagField.TRACK,
        "DISCNUMBER" to MetadataTagField.DISC_NO,
        "COMMENT" to MetadataTagField.COMMENT,
        "DESCRIPTION" to MetadataTagField.COMMENT,
        "COMPOSER" to MetadataTagField.COMPOSER,
        "LYRICIST" to MetadataTagField.LYRICIST,
        "LYRICS" to MetadataTagField.LYRICS,
    )

    /**
     * Little-endian lengths: the vendor, the count, then each "KEY=value" in UTF-8.
     */
    suspend fun readFrom(source: MetaSource, properties: ReaderProperties): VorbisComment {
        val vendor = source.readByteArray(source.readIntLe()).decodeToString()
        val entries = List(source.readIntLe()) { source.readByteArray(source.readIntLe()).decodeToString() }
        return VorbisComment(vendor, entries)
    }

    /**
     * Keys match case-insensitively; others go under their own upper-case name.
     */
    fun parseToTag(comment: VorbisComment, tag: MetadataTag) {
        for (entry in comment.entries) {
            val key = entry.substringBefore('=').uppercase()
            tag.add(FIELDS[key] ?: MetadataTagField(key), entry.substringAfter('='), Charsets.UTF_8)
        }
    }

    /**
     * Big-endian: picture type, MIME, description, width, height, depth, colours, then the data.
     */
    suspend fun readPicture(source: MetaSource, tag: MetadataTag) {
        source.readInt()
        val mime = source.readString(source.readInt().toLong())
        source.readString(source.readInt().toLong())
        source.skip(16)
        tag.add(ArtworkTagField(mime, source.readByteArray(source.readInt())))
    }
}
