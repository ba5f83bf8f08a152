/*
 * Decodes a disc-number payload as three consecutive 16-bit values, read in order by getShort, and
 * exposes the second of them as the disc number.
 */
package com.norvitix.lib.metadata.reader.mp4.field

import com.norvitix.lib.metadata.util.ByteBuffer

class Mp4DiscNoField(val data: ByteArray) : Mp4TagField() {

    private val numbers: MutableList<Short> = ArrayList()
    val discNo: Short?
        get() {
            // Index 1 needs at least two stored values; with fewer, discNo is null.
            return if (numbers.size >= DISC_NO_INDEX + 1) {
                numbers[DISC_NO_INDEX]
            } else {
                null
            }
        }

    init {
        val buffer = ByteBuffer(data)
        var c = 0
        while (c < 3) {
            numbers.add(buffer.getShort())
            c++
        }
    }

    companion object {
        const val DISC_NO_INDEX = 1
    }
}
