package com.norvitix.lib.proxy.core.event

fun interface CacheEventListener {
    /** All bytes of key are cached. */
    fun onCacheCommitted(key: String)
}
