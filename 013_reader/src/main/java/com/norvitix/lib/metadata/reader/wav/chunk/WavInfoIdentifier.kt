package com.norvitix.lib.metadata.reader.wav.chunk

import com.norvitix.lib.metadata.model.MetadataTagField

/**
 * RIFF INFO ids that map to a shared tag field; other ids keep their raw code.
 */
enum class WavInfoIdentifier(val code: String, val fieldKey: MetadataTagField) {
    TITLE("INAM", MetadataTagField.TITLE),
    ARTIST("IART", MetadataTagField.ARTIST),
    ALBUM("IPRD", MetadataTagField.ALBUM),
    COMMENT("ICMT", MetadataTagField.COMMENT),
    YEAR("ICRD", MetadataTagField.YEAR),
    GENRE("IGNR", MetadataTagField.GENRE),
    TRACK("ITRK", MetadataTagField.TRACK),
    TRACK_PART("IPRT", MetadataTagField.TRACK);

    companion object {
        fun getByCode(code: String): WavInfoIdentifier? = entries.firstOrNull { it.code == code }
    }
}
