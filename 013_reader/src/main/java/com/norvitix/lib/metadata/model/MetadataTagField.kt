package com.norvitix.lib.metadata.model

/**
 * A tag field, equal to another of the same name. Ids a reader does not map keep their raw name.
 */
data class MetadataTagField(val name: String) {

    companion object {
        val TITLE = MetadataTagField("TITLE")
        val ARTIST = MetadataTagField("ARTIST")
        val ALBUM = MetadataTagField("ALBUM")
        val ALBUM_ARTIST = MetadataTagField("ALBUM_ARTIST")
        val YEAR = MetadataTagField("YEAR")
        val GENRE = MetadataTagField("GENRE")
        val TRACK = MetadataTagField("TRACK")
        val DISC_NO = MetadataTagField("DISC_NO")
        val COMMENT = MetadataTagField("COMMENT")
        val COMPOSER = MetadataTagField("COMPOSER")
        val LYRICIST = MetadataTagField("LYRICIST")
        val LYRICS = MetadataTagField("LYRICS")
        val COVER_ART = MetadataTagField("COVER_ART")
    }
}
