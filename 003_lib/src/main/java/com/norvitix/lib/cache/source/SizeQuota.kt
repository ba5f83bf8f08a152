package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.impl.CacheEvictor
import java.util.TreeSet

/** Decides which spans the cache drops. */
typealias Quota = CacheEvictor

/**
 * Keeps the cache within maxBytes: before a file is written, the least recently touched spans are
 * removed until it fits.
 */
class SizeQuota(private val maxBytes: Long) : Quota {

    private val spans = TreeSet<CacheSpan>(compareBy<CacheSpan>({ it.lastTouch() }, { it.key() }, { it.position() }))
    private var size = 0L

    override fun requiresTouch(): Boolean = true

    override fun onStartFile(cache: Cache, key: String, length: Long) {
        for (span in spans.toList()) {
            if (size + length <= maxBytes) break
            cache.removeSpan(span)
        }
    }

    override fun onSpanAdded(cache: Cache, span: CacheSpan) {
        spans.add(span)
        size += span.length()
    }

    override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
        if (spans.remove(span)) size -= span.length()
    }

    override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
        onSpanRemoved(cache, oldSpan)
        onSpanAdded(cache, newSpan)
    }
}
