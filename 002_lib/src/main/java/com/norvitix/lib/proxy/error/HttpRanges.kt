package com.norvitix.lib.proxy.error

object HttpRanges {

    /**
     * "bytes=P-(P+L-1)", or "bytes=P-" for length -1; null when the whole resource is wanted.
     */
    fun rangeHeader(position: Long, length: Long): String? {
        if (position <= 0L && length == -1L) return null
        return if (length == -1L) "bytes=$position-" else "bytes=$position-${position + length - 1}"
    }

    fun rangeHeader(position: Long, length: Int): String? = rangeHeader(position, length.toLong())
}
