/*
 * Contract that ProxyBase uses for its backend: cache lookup, request resolution, rewriting URLs
 * to local form, observer attachment, and suspending processing of a source into a sink.
 */
package com.norvitix.lib.cache.file

import com.norvitix.lib.cache.util.ProxySink
import com.norvitix.lib.cache.util.ProxySource
import io.ktor.client.HttpClient

interface ProxyProvider {
    fun isCached(url: String): Boolean
    fun resolve(
        url: String,
        timeout: Int,
        headers: Map<*, *>,
        httpClient: HttpClient,
    ): ProxyResponse?

    fun attach(observer: ProxyObserver)

    fun toLocalUrl(url: String): String

    suspend fun process(
        source: ProxySource,
        request: FileStorage,
        outSink: ProxySink
    ): Any?
}
