package com.norvitix.lib.io

import com.norvitix.lib.cache.impl.CacheSpan

/**
 * A copy of the given spans, so they can be removed from the cache while this is iterated.
 */
class SpanSetView(spans: Collection<CacheSpan>) : Set<CacheSpan> by spans.toSet()
