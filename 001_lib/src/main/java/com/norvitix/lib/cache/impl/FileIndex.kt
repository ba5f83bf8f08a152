package com.norvitix.lib.cache.impl

import java.io.IOException

/**
 * Keeps the length and last touch of each span file by file name, for a cache that should not
 * take them from the files.
 */
interface FileIndex {
    @Throws(IOException::class)
    fun initialize(uid: Long)

    @Throws(IOException::class)
    fun load(): java.util.HashMap<String, SpanEntry>

    @Throws(IOException::class)
    fun removeUnused(names: Set<String>)

    @Throws(IOException::class)
    fun remove(name: String)

    @Throws(IOException::class)
    fun update(name: String, length: Long, lastTouch: Long)
}
