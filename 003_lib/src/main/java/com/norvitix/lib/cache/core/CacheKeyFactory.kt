package com.norvitix.lib.cache.core

import com.norvitix.lib.cache.file.UrlRewriter

/**
 * Gives the key of a URL in the one-file index (getCacheKey, buildKey).
 */
typealias CacheKeyFactory = UrlRewriter
