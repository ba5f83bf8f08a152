package com.norvitix.lib.cache.util

/**
 * The levels Logger and LogWriter take: DEBUG, INFO, WARNING, ERROR, as the proxy server logs them.
 */
typealias LogLevel = com.norvitix.lib.proxy.error.LogLevel
