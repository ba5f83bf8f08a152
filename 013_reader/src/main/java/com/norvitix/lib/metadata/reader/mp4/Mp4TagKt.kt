package com.norvitix.lib.metadata.reader.mp4

import com.norvitix.lib.metadata.model.MetadataTagField

// Reverse lookup of an MP4 field name; unknown names become a new field
internal fun String.mp4toTagField(): MetadataTagField {
    // Linear scan returning the first entry whose field name matches exactly.
    for ((key, value) in Mp4Tag.tagFieldToMp4Field) {
        if (value.fieldName == this) {
            return key
        }
    }
    // Unmatched names produce a new field carrying the raw name.
    return MetadataTagField(this)
}
