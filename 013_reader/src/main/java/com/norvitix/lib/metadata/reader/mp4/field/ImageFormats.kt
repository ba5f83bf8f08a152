/*
 * Checks the leading signature bytes to tell PNG, JPEG, GIF and BMP data apart.
 */
package com.norvitix.lib.metadata.reader.mp4.field

/**
 * Image formats told apart by their first bytes.
 */
object ImageFormats {

    fun binaryDataIsPngFormat(data: ByteArray): Boolean = startsWith(data, 0x89, 0x50, 0x4E, 0x47)

    fun binaryDataIsJpgFormat(data: ByteArray): Boolean = startsWith(data, 0xFF, 0xD8, 0xFF)

    fun binaryDataIsGifFormat(data: ByteArray): Boolean = startsWith(data, 0x47, 0x49, 0x46, 0x38)

    fun binaryDataIsBmpFormat(data: ByteArray): Boolean = startsWith(data, 0x42, 0x4D)

    /**
     * Bytes are compared unsigned, and data shorter than the signature gives false.
     */
    private fun startsWith(data: ByteArray, vararg magic: Int): Boolean =
        data.size >= magic.size && magic.indices.all { (data[it].toInt() and 0xFF) == magic[it] }
}
