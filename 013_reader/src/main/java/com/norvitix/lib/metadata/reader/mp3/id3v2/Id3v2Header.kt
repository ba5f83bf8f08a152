package com.norvitix.lib.metadata.reader.mp3.id3v2

import com.norvitix.lib.metadata.source.MetaSource

/**
 * The 7 header bytes after "ID3": version, revision, flags and the sync-safe tag size, which
 * leaves out the header and a footer.
 */
class Id3v2Header(
    val version: Int,
    val flags: Int,
    val size: Int,
) {

    val unsynchronisation: Boolean get() = flags and 0x80 != 0

    val extendedHeader: Boolean get() = flags and 0x40 != 0

    val footer: Boolean get() = flags and 0x10 != 0

    companion object {

        suspend fun read(source: MetaSource, tagId: String): Id3v2Header {
            val version = source.readByte().toInt() and 0xFF
            source.readByte() // revision
            val flags = source.readByte().toInt() and 0xFF
            val size = syncSafe(source.readInt())
            return Id3v2Header(version, flags, size)
        }

        /**
         * Seven bits per byte, high bits zero: 00 00 02 01 gives 257.
         */
        fun syncSafe(value: Int): Int =
            (value and 0x7F) or (value shr 8 and 0x7F shl 7) or (value shr 16 and 0x7F shl 14) or (value shr 24 and 0x7F shl 21)
    }
}
