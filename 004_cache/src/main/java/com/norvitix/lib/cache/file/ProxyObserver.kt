package com.norvitix.lib.cache.file

/**
 * ProxyBase hands itself to ProxyProvider.attach as this, so the provider can send it events.
 */
interface ProxyObserver {
    fun notifyListeners(event: String)
}
