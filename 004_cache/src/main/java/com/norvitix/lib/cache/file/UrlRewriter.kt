/*
 * By default both the cache key and the built key equal the transform result.
 */
package com.norvitix.lib.cache.file

interface UrlRewriter {

    fun transform(urlString: String): String

    fun getCacheKey(url: String): String = transform(url)

    fun buildKey(url: String): String = transform(url)

}
