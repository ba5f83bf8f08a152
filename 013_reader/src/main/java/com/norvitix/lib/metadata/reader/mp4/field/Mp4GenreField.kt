/*
 * Turns a stored numeric genre code into text before the superclass is built: the first 16-bit
 * value minus one is looked up in GenreTypes.
 */
package com.norvitix.lib.metadata.reader.mp4.field

import com.norvitix.lib.metadata.util.ByteBuffer

class Mp4GenreField(val data:ByteArray) : Mp4TagTextField(Mp4GenreField.bytesToData(data)) {

    private val numbers: MutableList<Short> = java.util.ArrayList()

    init {
        val buffer = ByteBuffer(data)
        numbers.add(buffer.getShort())
    }

    companion object {
        private fun bytesToData(data: ByteArray): String {
            val buffer = ByteBuffer(data)
            val storedCode = buffer.getShort()
            val convertedGenre = storedCode - 1
            // For example, a stored 18 becomes id 17 and is looked up; an id above 125, or one
            // with no entry, gives "Other".
            return if (convertedGenre <= 125) {
                GenreTypes.instanceOf.getValueForId(convertedGenre)?: "Other"
            } else {
                "Other"
            }
        }
    }
}
