package com.norvitix.lib.nocache

/**
 * Told when a key's cached bytes reach its known length.
 */
fun interface CacheConfig {
    fun onFileCommitted(key: String)
}
