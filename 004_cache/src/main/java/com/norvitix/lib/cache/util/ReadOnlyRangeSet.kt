/*
 * A read-only Set view over the positions startIndex until endIndex of a list, with no copying of
 * elements. Membership is a linear scan of that window, and containsAll calls contains once per
 * element. Iteration walks the window in list order. Elements are not deduplicated, so repeated
 * values in the window each count toward size and each appear during iteration.
 */
package com.norvitix.lib.cache.util

internal class ReadOnlyRangeSet(
    private val source: List<Any?>,
    private val startIndex: Int,
    private val endIndex: Int
) : Set<Any?> {

    /**
     * startIndex 2 and endIndex 5 give a size of 3; endIndex must not be below startIndex, or size
     * turns negative.
     */
    override val size: Int
        get() = endIndex - startIndex

    override fun isEmpty(): Boolean = size == 0

    /**
     * Compares elements with ==, so null matches a null entry, and the work is proportional to the
     * window length.
     */
    override fun contains(element: Any?): Boolean {
        for (i in startIndex until endIndex) {
            if (source[i] == element) {
                return true
            }
        }
        return false
    }

    override fun containsAll(elements: Collection<Any?>): Boolean {
        for (element in elements) {
            if (!contains(element)) {
                return false
            }
        }
        return true
    }

    override fun iterator(): Iterator<Any?> = RangeIterator()

    private inner class RangeIterator : Iterator<Any?> {
        private var position: Int = 0
        private var lastReturned: Int = -1

        // position counts from 0 within the window and stops when it reaches size.
        override fun hasNext(): Boolean = position != size

        // Maps the window position to a list index: with startIndex 2, the first call reads
        // source[2] and advances position to 1.
        override fun next(): Any? {
            val cursor = position
            val item = source[cursor + startIndex]
            position = cursor + 1
            lastReturned = cursor
            return item
        }
    }
}
