package com.norvitix.lib.cache.util

/**
 * An upstream open (type 1) or read (type 2) failure with its reason code.
 */
typealias HttpDataSourceException = ProxyDataSourceException
