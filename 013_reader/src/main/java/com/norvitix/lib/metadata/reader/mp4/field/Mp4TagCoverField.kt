/*
 * Classifies cover-art bytes by checking image signatures in a fixed order (PNG, then JPEG, GIF,
 * BMP) and keeping the first match.
 */
package com.norvitix.lib.metadata.reader.mp4.field

import com.norvitix.lib.metadata.reader.mp4.Mp4FieldType

class Mp4TagCoverField(val data: ByteArray) : Mp4TagField() {

    var imageType: Mp4FieldType

    init {
        imageType = if (ImageFormats.binaryDataIsPngFormat(data)) {
            Mp4FieldType.COVERART_PNG
        } else if (ImageFormats.binaryDataIsJpgFormat(data)) {
            Mp4FieldType.COVERART_JPEG
        } else if (ImageFormats.binaryDataIsGifFormat(data)) {
            Mp4FieldType.COVERART_GIF
        } else if (ImageFormats.binaryDataIsBmpFormat(data)) {
            Mp4FieldType.COVERART_BMP
        } else {
            // Bytes that match none of the four formats are still labelled PNG.
            Mp4FieldType.COVERART_PNG
        }
    }

}
