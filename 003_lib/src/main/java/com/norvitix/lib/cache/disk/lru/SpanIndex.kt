/*
 * Names the media LRU CacheIndex SpanIndex, the type FileCache opens.
 */
package com.norvitix.lib.cache.disk.lru

typealias SpanIndex = com.norvitix.lib.media.cache.disk.lru.CacheIndex
