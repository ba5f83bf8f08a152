/*
 * Single-method predicate that decides whether an element matches.
 */
package com.norvitix.lib.cache.util

interface ElementFilter {
    fun matches(element: Any): Boolean
}
