package com.norvitix.lib.cache

import com.norvitix.lib.kmp.file.createFile
import java.util.TreeSet

/**
 * The spans, locked ranges and metadata of one key.
 */
class ContentInfo(private val id: Int, private val key: String, private var metadata: BinaryMap) {

    private val spans = TreeSet<SimpleCacheSpan>(compareBy { it.position() })
    private val lockedRanges = ArrayList<LongArray>()

    fun id() = id

    fun key() = key

    fun metadata() = metadata

    fun setMetadata(metadata: BinaryMap) {
        this.metadata = metadata
    }

    fun addSpan(span: SimpleCacheSpan, reason: String) {
        spans.add(span)
    }

    /** Also deletes the span's file. */
    fun removeSpan(span: CacheSpan): Boolean {
        val cached = spans.firstOrNull { it.position() == span.position() } ?: return false
        spans.remove(cached)
        cached.file()?.delete()
        return true
    }

    /** Ordered by position. */
    fun spans(): Set<SimpleCacheSpan> = spans

    fun isEmpty() = spans.isEmpty()

    fun isUnlocked() = lockedRanges.isEmpty()

    /**
     * The cached span holding position, else the hole from position up to the next cached span,
     * at most length long (-1: no bound).
     */
    fun lookup(position: Long, length: Long): SimpleCacheSpan {
        val floor = spans.floor(SimpleCacheSpan.createLookup(key, position, length))
        if (floor != null && floor.position() + floor.length() > position) {
            return floor
        }
        val ceiling = spans.ceiling(SimpleCacheSpan.createLookup(key, position, length))
        if (ceiling != null) {
            val hole = ceiling.position() - position
            return SimpleCacheSpan.createLookup(key, position, if (length == -1L) hole else minOf(hole, length))
        }
        return SimpleCacheSpan.createLookup(key, position, length)
    }

    /** False when the range overlaps one already locked. */
    fun lockRange(position: Long, length: Long): Boolean {
        val end = end(position, length)
        if (lockedRanges.any { it[0] < end && position < end(it[0], it[1]) }) {
            return false
        }
        lockedRanges.add(longArrayOf(position, length))
        return true
    }

    fun isRangeLocked(position: Long, length: Long): Boolean =
        lockedRanges.any { it[0] <= position && end(position, length) <= end(it[0], it[1]) }

    fun unlockRange(position: Long) {
        lockedRanges.removeAll { it[0] == position }
    }

    /**
     * The span with a new touch time; with updateFile its file is renamed to carry the time.
     */
    fun touch(span: SimpleCacheSpan, lastTouch: Long, updateFile: Boolean): SimpleCacheSpan {
        spans.remove(span)
        var file = span.file()!!
        if (updateFile) {
            val renamed = SimpleCacheSpan.getCacheFile(createFile(file.getParentPath()!!), id, span.position(), lastTouch)
            if (file.renameTo(renamed)) {
                file = renamed
            }
        }
        val newSpan = span.copyWithFileAndLastTouch(file, lastTouch)
        spans.add(newSpan)
        return newSpan
    }

    /**
     * The bytes cached without a gap from position, at most length.
     */
    fun getCachedBytes(position: Long, length: Long): Long {
        val end = end(position, length)
        var reach = position
        for (span in spans) {
            if (span.position() > reach || reach >= end) break
            reach = maxOf(reach, span.position() + span.length())
        }
        return minOf(reach, end) - position
    }

    private fun end(position: Long, length: Long): Long =
        if (length == -1L || length >= Long.MAX_VALUE - position) Long.MAX_VALUE else position + length
}
