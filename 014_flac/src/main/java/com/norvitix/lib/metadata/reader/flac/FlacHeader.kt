package com.norvitix.lib.metadata.reader.flac

import kotlinx.io.bytestring.ByteString

/**
 * A metadata block header: last-block flag and type in the first byte, then a 24-bit length.
 */
class FlacHeader(bytes: ByteString) {

    val isLastMetadataBlock: Boolean = bytes[0].toInt() and 0x80 != 0

    val blockType: Int = bytes[0].toInt() and 0x7F

    val length: Int = (1..3).fold(0) { acc, i -> (acc shl 8) or (bytes[i].toInt() and 0xFF) }
}
