package com.norvitix.lib.cache.impl

/**
 * What a FileIndex keeps for one span file.
 */
class SpanEntry(private val length: Long, private val lastTouch: Long) {
    fun length(): Long = length

    fun lastTouch(): Long = lastTouch
}
