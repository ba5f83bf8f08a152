package com.norvitix.lib.cache.file

/*
 * The names FileCache (a twin of DiskCache) gives the cache.core types.
 */

typealias CacheProvider = com.norvitix.lib.cache.core.CacheSource

typealias BaseCache = com.norvitix.lib.cache.core.BaseCache

/** URL to key of the one-file index. */
typealias FileSource = UrlRewriter

typealias CacheListener = com.norvitix.lib.cache.core.CacheListener
