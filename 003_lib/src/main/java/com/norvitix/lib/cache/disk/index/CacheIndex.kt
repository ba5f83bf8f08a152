/*
 * Makes the media LRU CacheIndex available here under the same name.
 */
package com.norvitix.lib.cache.disk.index

typealias CacheIndex = com.norvitix.lib.media.cache.disk.lru.CacheIndex
