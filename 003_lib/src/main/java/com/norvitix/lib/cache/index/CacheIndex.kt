/*
 * Makes the media LRU CacheIndex available under this package's name too.
 */
package com.norvitix.lib.cache.index

typealias CacheIndex = com.norvitix.lib.media.cache.disk.lru.CacheIndex
