package com.norvitix.lib.cache.util

import com.norvitix.lib.cache.source.Cache
import com.norvitix.lib.cache.source.base.SourceInfo

/** Removes every span of key. */
fun Cache.remove(key: String) = removeSpansForKey(key)

val SourceInfo.length: Long
    get() = getLength()
