package com.norvitix.lib.cache.source.eviction

/**
 * The SQLite connection source the cache's content and file indexes share.
 */
typealias EvictionPolicy = com.norvitix.lib.cache.source.sqlite.ConnectionProvider
