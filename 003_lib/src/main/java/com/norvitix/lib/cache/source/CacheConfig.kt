package com.norvitix.lib.cache.source

/**
 * The builder the processor and SpitCacheDataSource make span-cache sources with.
 */
object CacheConfig {
    typealias CacheSpanManager = CacheDataSource.Builder
}

object CacheSupport {
    typealias CacheSpanManager = CacheDataSource.Builder
}
