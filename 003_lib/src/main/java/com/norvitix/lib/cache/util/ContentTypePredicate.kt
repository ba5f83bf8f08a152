package com.norvitix.lib.cache.util

/**
 * Decides whether an upstream content type is served; false fails the open with reason 2003.
 */
fun interface ContentTypePredicate {
    fun test(contentType: String): Boolean
}

/**
 * Gives the content type to use from the upstream type and its Content-Disposition (may be null).
 */
typealias ContentDispositionParser = NameResolver
