package com.norvitix.lib.cache.core.source

/**
 * A lookup key for SortedSetOps.lower/higher/subSet. It is compared with the stored elements by
 * the set's comparator, or as Comparable, so it must be comparable with them.
 */
interface SortKey
