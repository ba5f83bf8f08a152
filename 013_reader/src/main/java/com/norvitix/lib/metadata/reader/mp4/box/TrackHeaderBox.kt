package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.util.ByteBuffer

class TrackHeaderBox : FullBox() {

    /**
     * In the movie timescale; null when unknown.
     */
    var duration: Long? = null
        private set

    override val type: String get() = "tkhd"

    /**
     * Created, modified, track id and a reserved int come before the duration; version 1 widens
     * the times and the duration to 64 bits.
     */
    override fun nextParse(input: ByteBuffer) {
        input.readByteArray(if (version.toInt() == 1) 24 else 16)
        duration = readDuration(input).takeIf { it >= 0 }
    }
}
