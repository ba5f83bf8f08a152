/*
 * Parses an elst edit list. It sums every entry's duration into presentationDuration, which stays
 * null when the sum is zero. For a single empty edit at normal rate, it records the media start in
 * openEndedMediaTime.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.util.ByteBuffer

class EditListBox : FullBox() {

    var presentationDuration: Long? = null
        private set

    var openEndedMediaTime: Long? = null
        private set

    override val type: String get() = "elst"

    override fun nextParse(input: ByteBuffer) {
        require(version.toInt() == 0 || version.toInt() == 1) { "Unsupported elst version" }
        val entryCount = input.getInt().toUInt().toLong()
        // Version 0 entries are 4+4+2+2 bytes and version 1 entries are 8+8+2+2, so the count
        // check rejects more entries than the bytes left can hold.
        val entrySize = if (version.toInt() == 0) 12 else 20
        require(entryCount <= input.remaining() / entrySize) { "Truncated edit list" }
        var total = 0L
        repeat(entryCount.toInt()) {
            val duration = if (version.toInt() == 0) input.getInt().toUInt().toLong() else input.getLong()
            // In version 0 the media time is signed, so -1 stays negative.
            val mediaTime = if (version.toInt() == 0) input.getInt().toLong() else input.getLong()
            val rateInteger = input.getShort()
            val rateFraction = input.getShort()
            // Negative durations, and sums that would pass Long.MAX_VALUE, are rejected rather
            // than wrapped.
            require(duration >= 0 && duration <= Long.MAX_VALUE - total) { "Invalid edit duration" }
            total += duration
            // A rate of 1.0 is stored as integer part 1 with fraction 0.
            if (entryCount == 1L && duration == 0L && mediaTime >= 0 && rateInteger.toInt() == 1 && rateFraction.toInt() == 0) {
                openEndedMediaTime = mediaTime
            }
        }
        presentationDuration = total.takeIf { it > 0 }
    }
}
