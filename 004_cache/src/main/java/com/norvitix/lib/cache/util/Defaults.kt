/*
 * createDefault returns a new ArraySortedSet, typed as SortedSetOps, on every call.
 */
package com.norvitix.lib.cache.util

@Suppress("NOTHING_TO_INLINE")
inline fun createDefault(): SortedSetOps = ArraySortedSet()
