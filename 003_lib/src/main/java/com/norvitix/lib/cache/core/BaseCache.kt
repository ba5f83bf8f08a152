/*
 * Lets a CacheSource be registered with the proxy through ProxyBase by wrapping it in a private
 * ProxyProvider. The provider passes cached checks, request creation and processing straight to
 * the source. Observer attachment and URL rewriting do nothing.
 */
package com.norvitix.lib.cache.core

import com.norvitix.lib.cache.file.FileStorage
import com.norvitix.lib.cache.file.ProxyBase
import com.norvitix.lib.cache.file.ProxyObserver
import com.norvitix.lib.cache.file.ProxyProvider
import com.norvitix.lib.cache.file.ProxyResponse
import com.norvitix.lib.cache.util.ProxySink
import com.norvitix.lib.cache.util.ProxySource
import io.ktor.client.HttpClient

/**
 * A cache registered with the local proxy: requests for its source id reach source.process.
 */
open class BaseCache(source: CacheSource) : ProxyBase(SourceProvider(source)) {

    /**
     * Each call goes to the wrapped source. attach ignores its observer, and toLocalUrl returns
     * the URL unchanged.
     */
    private class SourceProvider(private val source: CacheSource) : ProxyProvider {
        override fun isCached(url: String): Boolean = source.isCached(url)

        /**
         * The headers map is cast to Map<String, String> without checking its entries. timeout is
         * passed on as the source's flags argument.
         */
        @Suppress("UNCHECKED_CAST")
        override fun resolve(url: String, timeout: Int, headers: Map<*, *>, httpClient: HttpClient): ProxyResponse =
            source.createRequest(url, timeout, headers as Map<String, String>, httpClient)

        override fun attach(observer: ProxyObserver) {}

        override fun toLocalUrl(url: String): String = url

        /**
         * this.source names the wrapped cache, because the parameter named source shadows it.
         */
        override suspend fun process(source: ProxySource, request: FileStorage, outSink: ProxySink): Any? =
            this.source.process(source, request, outSink)
    }
}
