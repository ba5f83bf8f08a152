package com.norvitix.lib.cache.impl

import com.norvitix.lib.io.CacheFile

/**
 * A byte range of a key's content: cached in a file, or a hole with no file. A length of -1 is
 * an open-ended hole.
 */
interface CacheSpan {
    fun key(): String

    fun position(): Long

    fun length(): Long

    fun file(): CacheFile?

    fun lastTouch(): Long

    val isCached: Boolean
}
