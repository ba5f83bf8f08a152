/*
 * Wraps a ProxyProvider so callers can build proxy URLs, check the cache and resolve requests
 * through it, and passes provider events on to listeners. Construction takes the next id,
 * registers the id and provider with ProxyManager, and attaches this object to the provider as its
 * observer.
 */
package com.norvitix.lib.cache.file

import io.ktor.client.HttpClient
import io.ktor.http.encodeURLParameter

abstract class ProxyBase(
    private val provider: ProxyProvider
) : ProxyObserver {
    interface ProxyListener {
        fun onEvent(proxy: ProxyBase, event: String)
    }

    /**
     * Ids come from a shared counter that is incremented before use, so the first instance gets 1.
     */
    private val instanceId: Int = ++instanceCount
    private val listeners = mutableListOf<ProxyListener>()

    init {
        ProxyManager.register(instanceId, provider)
        provider.attach(this)
    }

    suspend fun buildUrl(key: String, path: String): Result<String> {
        val source = ProxyManager.fetchSource()
        return source.map { it + path + "?source_id=" + instanceId + "&v=" + key.encodeURLParameter() }
    }

    fun resolveRequest(
        url: String,
        timeout: Int,
        headers: Map<*, *>,
        httpClient: HttpClient,
    ): ProxyResponse? {
        // A cached URL gets a LocalResponse without calling the provider's resolve.
        if (isCached(url)) return LocalResponse(url)
        return provider.resolve(url, timeout, headers, httpClient)
    }

    fun isCached(url: String): Boolean {
        return provider.isCached(url)
    }

    fun addListener(listener: ProxyListener) {
        listeners.add(listener)
    }

    override fun notifyListeners(event: String) {
        listeners.forEach {
            it.onEvent(this, event)
        }
    }

    fun rewriteUrl(url: String): String {
        return provider.toLocalUrl(url)
    }

    companion object {
        private var instanceCount = 0
    }
}
