/*
 * Keeps a set of untyped values in sorted order by pairing a hash map for membership with an array
 * list for order. Insertions go to both and then re-sort the whole list. Removals drop from both,
 * which keeps the list sorted. Ordering uses the comparator when one is set, otherwise the
 * elements' Comparable order. Key lookups scan the sorted list linearly.
 */
package com.norvitix.lib.cache.util

import com.norvitix.lib.cache.core.source.SortKey

class ArraySortedSet() : SortedSetOps {

    override var comparator: Comparator<Any?>? = null
        private set

    /**
     * Only the keys matter here. size, contains and isEmpty read from this map, so it and the list
     * must always hold the same elements.
     */
    private val map = hashMapOf<Any?, Any>()
    private val list = arrayListOf<Any?>()

    constructor(other: SortedSetOps) : this() {
        // The comparator is set before addAll because addAll sorts with whatever comparator is
        // current at that moment.
        comparator = other.comparator
        addAll(other)
    }

    constructor(c: Comparator<Any?>) : this() {
        comparator = c
    }

    override fun add(element: Any?): Boolean {
        val res = addElement(element)
        if (res) {
            // Each new element triggers a full sort, so adding n elements one at a time costs n
            // sorts, while addAll costs one.
            sort()
        }
        return res
    }

    private fun addElement(element: Any?): Boolean {
        // For a duplicate, put returns the existing PRESENT, so the list is left untouched.
        val res = map.put(element, PRESENT) == null
        if (res) {
            list.add(element)
        }
        return res
    }

    override fun addAll(elements: Collection<Any?>): Boolean {
        var containsNew = false
        for (it in elements) {
            val res = addElement(it)
            if (res) {
                containsNew = true
            }
        }

        if (containsNew) {
            sort()
        }

        return containsNew
    }

    override fun clear() {
        map.clear()
        list.clear()
    }

    override fun isEmpty(): Boolean {
        return map.isEmpty()
    }

    override fun containsAll(elements: Collection<Any?>): Boolean {
        for (it in elements) {
            if (!contains(it)) {
                return false
            }
        }
        return true
    }

    override fun contains(element: Any?): Boolean {
        return map.contains(element)
    }

    override fun iterator(): MutableIterator<Any?> {
        return ElementIterator()
    }

    override fun retainAll(elements: Collection<Any?>): Boolean {
        var changed = false
        val e: MutableIterator<Any?> = iterator()
        while (e.hasNext()) {
            if (!elements.contains(e.next())) {
                e.remove()
                changed = true
            }
        }
        return changed
    }

    override fun removeAll(elements: Collection<Any?>): Boolean {
        var changed = false
        val e: MutableIterator<Any?> = iterator()
        while (e.hasNext()) {
            if (elements.contains(e.next())) {
                e.remove()
                changed = true
            }
        }
        return changed
    }

    override fun remove(element: Any?): Boolean {
        val res =  map.remove(element) != null
        if (res) {
            list.remove(element)
        }
        return res
    }

    // Scans from the end and returns the last element that the key is not below
    override fun lower(key: SortKey): Any? {
        if (isEmpty()) {
            return null
        }

        var e: Any? = null
        var i = list.size - 1
        while (i >= 0 && i < size) {
            val item = list[i]
            val cpr = compareElements(key, item)
            if (cpr == 0) {
                return item
            } else if (cpr > 0) {
                // For list [1, 3, 5] and key 4, the scan skips 5 and returns 3, the greatest
                // element below the key. Key 0 reaches the start and yields null.
                e = item
                break
            }
            if (cpr < 0) {
                i--
            }
        }

        return e
    }

    // Scans from the start and returns the first element that the key is not above
    override fun higher(key: SortKey): Any? {
        if (isEmpty()) {
            return null
        }

        var e: Any? = null
        var i = 0
        while (i >= 0 && i < size) {
            val item = list[i]
            val cpr = compareElements(key, item)
            if (cpr == 0) {
                return item
            } else if(cpr > 0) {
                i++
            }else if(cpr < 0) {
                // For list [1, 3, 5] and key 4, the scan passes 1 and 3 and returns 5. A key above
                // 5 runs off the end and yields null.
                e = item
                break
            }
        }

        return e
    }

    // Returns a view of the elements ordered strictly after the key
    override fun subSet(key: SortKey, inclusive: Boolean): Set<Any?> {
        // Equal elements are skipped, so the range starts at the first element greater than the
        // key. For [1, 3, 5] and key 3 it holds [5], and with no greater element the result is
        // empty.
        var i = -1
        for (idx in list.indices) {
            val cpr = compareElements(key, list[idx])
            if (cpr == 0) {
                continue
            } else if (cpr < 0) {
                i = idx
                break
            }
        }

        return if (i >= 0) ReadOnlyRangeSet(list, i, list.size) else emptySet()
    }

    private fun sort() {
        if (comparator != null) {
            list.sortWith(comparator!!)
        } else {
            list.sortWith { o1, o2 -> compareElements(o1, o2) }
        }
    }

    /**
     * Without a comparator, a value that is not Comparable makes this throw
     * IllegalArgumentException, which reaches callers of add, addAll and the key lookups.
     */
    private fun compareElements(o1: Any?, o2: Any?): Int {
        comparator?.let {
            return it.compare(o1, o2)
        }

        if (o1 is Comparable<*> && o2 is Comparable<*>) {
            return (o1 as Comparable<Any?>).compareTo(o2)
        }
        throw IllegalArgumentException("key is not Comparable")
    }

    override val size: Int
        get() = map.size

    override fun toString(): String {
        return list.toString()
    }

    inner class ElementIterator() : MutableIterator<Any?> {

        /**
         * nextIndex is the list position that next() reads. lastReturned is the position last
         * handed out, or -1 before the first next() and after a remove.
         */
        private var nextIndex = 0
        private var lastReturned = -1
        private val list = this@ArraySortedSet.list
        private val outer = this@ArraySortedSet

        override fun hasNext(): Boolean {
            return nextIndex != outer.size
        }

        override fun next(): Any? {
            val i = nextIndex
            val n = list[i]
            lastReturned = i
            nextIndex = i + 1
            return n
        }

        override fun remove() {
            if (lastReturned < 0) {
                throw IllegalStateException()
            }
            val removed = list.removeAt(lastReturned)
            outer.map.remove(removed)
            // Removal shifts later elements left, so nextIndex steps back to avoid skipping one.
            // Resetting lastReturned makes a repeated remove without next() throw
            // IllegalStateException.
            if (lastReturned < nextIndex) {
                nextIndex--
            }
            lastReturned = -1
        }

    }

    companion object {
        private val PRESENT = Any()
    }

}
