/*
 * Maps the library's generic tag fields to MP4 field keys in one shared mutable HashMap. The
 * companion `init` fills it once, before the first use. The reverse lookup `mp4toTagField` scans
 * this same map by field name, so any entry added here also becomes reachable by name. Fields that
 * have no entry have no MP4 key.
 */
package com.norvitix.lib.metadata.reader.mp4

import com.norvitix.lib.metadata.model.MetadataTagField

internal class Mp4Tag {

    companion object {
        val tagFieldToMp4Field = hashMapOf<MetadataTagField , Mp4FieldKey>()

        /**
         * Some names differ between the two sides: YEAR maps to DAY and COVER_ART maps to ARTWORK.
         */
        init {
            tagFieldToMp4Field[MetadataTagField.ALBUM] = Mp4FieldKey.ALBUM
            tagFieldToMp4Field[MetadataTagField.ALBUM_ARTIST] = Mp4FieldKey.ALBUM_ARTIST
            tagFieldToMp4Field[MetadataTagField.ARTIST] = Mp4FieldKey.ARTIST
            tagFieldToMp4Field[MetadataTagField.COMMENT] = Mp4FieldKey.COMMENT
            tagFieldToMp4Field[MetadataTagField.COMPOSER] = Mp4FieldKey.COMPOSER
            tagFieldToMp4Field[MetadataTagField.COVER_ART] = Mp4FieldKey.ARTWORK
            tagFieldToMp4Field[MetadataTagField.DISC_NO] = Mp4FieldKey.DISCNUMBER
            tagFieldToMp4Field[MetadataTagField.GENRE] = Mp4FieldKey.GENRE
            tagFieldToMp4Field[MetadataTagField.LYRICIST] = Mp4FieldKey.LYRICIST
            tagFieldToMp4Field[MetadataTagField.LYRICS] = Mp4FieldKey.LYRICS
            tagFieldToMp4Field[MetadataTagField.TITLE] = Mp4FieldKey.TITLE
            tagFieldToMp4Field[MetadataTagField.TRACK] = Mp4FieldKey.TRACK
            tagFieldToMp4Field[MetadataTagField.YEAR] = Mp4FieldKey.DAY
        }
    }
}
