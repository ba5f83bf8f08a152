package com.norvitix.lib.metadata.model

/**
 * imageType is a MIME type (ID3, FLAC) or an Mp4FieldType name (MP4).
 */
class ArtworkTagField(val imageType: String, val data: ByteArray) : TagField {

    override val fieldId: MetadataTagField get() = MetadataTagField.COVER_ART

    override fun toString(): String = "ArtworkTagField(imageType=$imageType, size=${data.size})"
}
