package com.norvitix.lib.media.proxy.storage.disk.entry

import okio.Path

/**
 * A snapshot of a disk cache entry of two files: 0 the metadata, 1 the data. close releases it.
 */
interface PathPair {
    operator fun get(index: Int): Path

    fun close()
}
