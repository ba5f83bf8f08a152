package com.norvitix.lib.io

/**
 * State of the running request; a cancelled one stops streaming.
 */
interface CacheState {
    val isCancelled: Boolean
}
