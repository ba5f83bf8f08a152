package com.norvitix.lib.cache.source

/**
 * Listener for the requests the processor serves; it is handed on but has no events yet.
 */
interface RequestListener

typealias CacheListener = RequestListener
