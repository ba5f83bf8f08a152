/*
 * Mutable set of untyped values that adds ordered lookups by SortKey and exposes its optional
 * comparator.
 */
package com.norvitix.lib.cache.util

import com.norvitix.lib.cache.core.source.SortKey

interface SortedSetOps : MutableSet<Any?> {

    val comparator: Comparator<Any?>?

    fun lower(key: SortKey): Any?

    fun higher(key: SortKey): Any?

    fun subSet(key: SortKey, inclusive: Boolean): Set<Any?>
}
