package com.norvitix.lib.cache.core

/**
 * True for requests whose span reads wait for a hole another reader is filling.
 */
interface CacheListener {
    fun matches(requestSpec: RequestSpec): Boolean
}
