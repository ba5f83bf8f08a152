/*
 * Hands out Kotlin's shared empty read-only set, with no sorting applied.
 */
package com.norvitix.lib.cache.core.util

object SortedSets {
    fun <T> empty(): Set<T> = emptySet()
}
