/*
 * Parses the movie-level header, reading created and modified as 32-bit values for version 0 or
 * 64-bit values for version 1, then an unsigned timescale and a duration. Any other version
 * throws.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.util.ByteBuffer

class MovieHeaderBox : FullBox() {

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
            // Masking with 0xFFFFFFFF keeps a timescale above Int.MAX_VALUE positive, so a raw -1
            // becomes 4294967295.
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

    override val type: String get() = "mvhd"
}
