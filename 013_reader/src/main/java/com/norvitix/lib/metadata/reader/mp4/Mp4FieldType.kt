package com.norvitix.lib.metadata.reader.mp4

/**
 * Image types of a covr item; the name becomes ArtworkTagField.imageType.
 */
enum class Mp4FieldType {
    COVERART_PNG,
    COVERART_JPEG,
    COVERART_GIF,
    COVERART_BMP,
}
