package com.norvitix.lib.metadata.reader.mp4

/**
 * iTunes ilst item names; the first four ISO-8859-1 bytes of fieldName are the item's atom type.
 */
enum class Mp4FieldKey(val fieldName: String, val subClassFieldType: Mp4TagFieldSubType) {
    TRACK("trkn", Mp4TagFieldSubType.TRACK_NO),
    DISCNUMBER("disk", Mp4TagFieldSubType.DISC_NO),
    GENRE("gnre", Mp4TagFieldSubType.GENRE),
    ARTWORK("covr", Mp4TagFieldSubType.ARTWORK),
    ALBUM("©alb", Mp4TagFieldSubType.TEXT),
    ALBUM_ARTIST("aART", Mp4TagFieldSubType.TEXT),
    ARTIST("©ART", Mp4TagFieldSubType.TEXT),
    COMMENT("©cmt", Mp4TagFieldSubType.TEXT),
    COMPOSER("©wrt", Mp4TagFieldSubType.TEXT),
    LYRICS("©lyr", Mp4TagFieldSubType.TEXT),
    TITLE("©nam", Mp4TagFieldSubType.TEXT),
    DAY("©day", Mp4TagFieldSubType.TEXT),
    // No iTunes atom; the name reverse-DNS items use for it
    LYRICIST("LYRICIST", Mp4TagFieldSubType.TEXT),
}
