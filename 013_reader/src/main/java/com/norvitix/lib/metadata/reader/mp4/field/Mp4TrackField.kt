/*
 * Reads a track-number payload as four consecutive 16-bit values and exposes the second, index 1,
 * as the track number.
 */
package com.norvitix.lib.metadata.reader.mp4.field

import com.norvitix.lib.metadata.util.ByteBuffer

class Mp4TrackField(val data: ByteArray) : Mp4TagField() {

    private val numbers: ArrayList<Short> = ArrayList(4)

    val trackNo: Short
        get() = numbers[TRACK_NO_INDEX]

    /**
     * Each getShort advances the buffer, so the four reads fill numbers in payload order.
     */
    init {
        val buffer = ByteBuffer(data)
        numbers.add(buffer.getShort())
        numbers.add(buffer.getShort())
        numbers.add(buffer.getShort())
        numbers.add(buffer.getShort())
    }

    companion object {
        const val TRACK_NO_INDEX = 1
    }
}
