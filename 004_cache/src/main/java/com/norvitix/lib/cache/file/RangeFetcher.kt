/*
 * Contract for fetching the bytes of a URL between start and end offsets.
 */
package com.norvitix.lib.cache.file

interface RangeFetcher {

    fun fetch(url: String, start: Long, end: Long): Pair<ByteArray, Long?>?
}
