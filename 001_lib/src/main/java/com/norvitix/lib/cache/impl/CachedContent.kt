package com.norvitix.lib.cache.impl

import com.norvitix.lib.cache.core.util.d
import com.norvitix.lib.cache.core.util.w
import com.norvitix.lib.io.CacheFileFactory
import kotlinx.io.files.SystemPathSeparator
import java.util.TreeSet
import kotlin.math.max
import kotlin.math.min

/**
 * The spans of one key, ordered by position, and the ranges locked for writing. A length of -1
 * reaches to the end.
 */
class CachedContent(
    private val id: Int,
    private val key: String,
    private var metadata: ContentMetadata = ContentMetadata.EMPTY,
) {

    private val spans = TreeSet<SimpleCacheSpan>(compareBy { it.position() })
    private val lockedRanges = ArrayList<LongArray>()

    fun id(): Int = id

    fun key(): String = key

    fun metadata(): ContentMetadata = metadata

    internal fun applyMutations(mutations: ContentMetadataMutations) {
        metadata = metadata.withMutations(mutations)
    }

    fun addSpan(span: SimpleCacheSpan, reason: String) {
        d(TAG) { "$reason add $span" }
        spans.add(span)
    }

    /**
     * Removes the cached span at the span's position and deletes its file.
     */
    fun removeSpan(span: CacheSpan): Boolean {
        val cached = spans.firstOrNull { it.position() == span.position() } ?: return false
        spans.remove(cached)
        cached.file()?.delete()
        return true
    }

    fun spans(): Set<SimpleCacheSpan> = spans

    fun isEmpty(): Boolean = spans.isEmpty()

    fun isUnlocked(): Boolean = lockedRanges.isEmpty()

    /**
     * The cached span holding position, else the hole from position up to the next cached span,
     * no longer than length.
     */
    fun floorSpan(position: Long, length: Long): SimpleCacheSpan {
        val lookup = SimpleCacheSpan.createHole(key, position, length)
        val floor = spans.floor(lookup)
        if (floor != null && floor.position() + floor.length() > position) {
            return floor
        }
        val ceiling = spans.ceiling(lookup) ?: return lookup
        val holeLength = ceiling.position() - position
        return SimpleCacheSpan.createHole(key, position, if (length == -1L) holeLength else min(holeLength, length))
    }

    /**
     * Locks the range unless it meets a locked one.
     */
    fun lock(position: Long, length: Long): Boolean {
        if (lockedRanges.any { intersects(it[0], it[1], position, length) }) {
            return false
        }
        lockedRanges.add(longArrayOf(position, length))
        return true
    }

    /**
     * True when one locked range holds the whole range.
     */
    fun isLocked(position: Long, length: Long): Boolean {
        return lockedRanges.any { (start, size) ->
            position >= start && (size == -1L || length != -1L && position + length <= start + size)
        }
    }

    fun unlock(position: Long) {
        check(lockedRanges.removeIf { it[0] == position }) { "No locked range at $position" }
    }

    /**
     * Replaces the span by one touched at lastTouch; with updateFile its file is renamed to carry
     * the new time.
     */
    fun touch(span: SimpleCacheSpan, lastTouch: Long, updateFile: Boolean): SimpleCacheSpan {
        check(spans.remove(span))
        var file = span.file()!!
        if (updateFile) {
            val dir = CacheFileFactory.create(file.path().substringBeforeLast(SystemPathSeparator))
            val touched = SimpleCacheSpan.createCacheFile(dir, id, span.position(), lastTouch)
            if (file.renameTo(touched)) {
                file = touched
            } else {
                w(TAG) { "Failed to rename $file to $touched" }
            }
        }
        val newSpan = span.copyWith(file, lastTouch)
        spans.add(newSpan)
        return newSpan
    }

    /**
     * Bytes cached without a gap from position, at most length; the negated hole length when
     * position is not cached.
     */
    fun getCachedBytes(position: Long, length: Long): Long {
        val span = floorSpan(position, length)
        if (!span.isCached) {
            return -(if (span.length() == -1L) length else min(span.length(), length))
        }
        val queryEnd = if (position + length < 0) Long.MAX_VALUE else position + length
        var end = span.position() + span.length()
        for (next in spans.tailSet(span, false)) {
            if (end >= queryEnd || next.position() > end) {
                break
            }
            end = max(end, next.position() + next.length())
        }
        return min(end - position, length)
    }

    private fun intersects(start: Long, size: Long, position: Long, length: Long): Boolean {
        return if (start <= position) {
            size == -1L || start + size > position
        } else {
            length == -1L || position + length > start
        }
    }

    companion object {
        private const val TAG = "CachedContent"
    }
}
