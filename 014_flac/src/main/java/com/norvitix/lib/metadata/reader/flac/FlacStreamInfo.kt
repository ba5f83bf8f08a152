package com.norvitix.lib.metadata.reader.flac

import kotlinx.io.bytestring.ByteString

/**
 * STREAMINFO: block sizes 16+16 bits, frame sizes 24+24, then 20 bits sample rate, 3 bits
 * channels - 1, 5 bits bits per sample - 1, 36 bits total samples, and the MD5.
 */
class FlacStreamInfo(bytes: ByteString) {

    private val packed: Long = (10..17).fold(0L) { acc, i -> (acc shl 8) or (bytes[i].toLong() and 0xFF) }

    val sampleRate: Int = (packed ushr 44).toInt()

    val channelCount: Int = (packed ushr 41 and 0x7).toInt() + 1

    val bits: Int = (packed ushr 36 and 0x1F).toInt() + 1

    val sampleCount: Long = packed and 0xFFFFFFFFFL
}
