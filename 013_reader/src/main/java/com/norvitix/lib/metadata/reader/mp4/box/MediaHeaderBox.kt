/*
 * Parses the media header's timing fields, choosing a 32-bit or 64-bit timestamp layout from the
 * inherited full-box version. Timescale and duration stay public for callers that work out track
 * length.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.util.ByteBuffer

class MediaHeaderBox : FullBox() {

    private var created: Long = 0
    private var modified: Long = 0
    var timescale: Long = 0
    var duration: Long = 0
    private var language: Int = 0
    private var quality: Int = 0

    override fun nextParse(input: ByteBuffer) {
        if (version.toInt() == 0) {
            created = input.getInt().toLong()
            modified = input.getInt().toLong()
            // Masking makes the 32-bit value unsigned, so a raw int of -1 becomes 4294967295
            // instead of a negative timescale.
            timescale = (input.getInt().toLong() and 0xFFFFFFFFL)
            duration = readDuration(input)
        } else if (version.toInt() == 1) {
            created = (input.getLong())
            modified = (input.getLong())
            timescale = input.getInt().toLong() and 0xFFFFFFFFL
            duration = readDuration(input)
        } else {
            throw RuntimeException("Unsupported version")
        }
    }

    override val type: String get() = "mdhd"
}
