/*
 * Lets code use CacheKeyFactory wherever the file package's UrlRewriter is expected.
 */
package com.norvitix.lib.media.cache.core

typealias CacheKeyFactory = com.norvitix.lib.cache.file.UrlRewriter
