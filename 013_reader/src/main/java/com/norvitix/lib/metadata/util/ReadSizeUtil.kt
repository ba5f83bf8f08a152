package com.norvitix.lib.metadata.util

object ReadSizeUtil {

    /**
     * Covers a moov of up to 10 MiB (Mp4Reader's limit) after ftyp, and FLAC or ID3v2 pictures.
     */
    const val DEFAULT_READ_SIZE = 12 * 1024 * 1024

    /**
     * Bytes asked for by the first ranged request: the whole file when it is smaller.
     */
    fun getReadSize(sourceLength: Long): Int =
        if (sourceLength in 1 until DEFAULT_READ_SIZE) sourceLength.toInt() else DEFAULT_READ_SIZE
}
