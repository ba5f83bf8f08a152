package com.norvitix.lib.cache.impl

/**
 * Decides which spans to drop. It learns of every span through the listener calls.
 */
interface CacheEvictor : Cache.CacheListener {
    /**
     * True when reads must touch spans, for a policy that follows last use.
     */
    fun requiresTouch(): Boolean

    /**
     * Called before length bytes are written for key: make room for them.
     */
    fun onStartFile(cache: Cache, key: String, length: Long)
}
