package com.norvitix.lib.proxy.core.error

/**
 * A copy of a collection, in its order; later changes to the collection do not show.
 */
class SnapshotSet<T>(items: Collection<T>) : Set<T> by LinkedHashSet(items)

object SetUtils {
    fun <T> emptySet(): Set<T> = kotlin.collections.emptySet()
}
