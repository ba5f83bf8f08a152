package com.norvitix.lib.cache.core

import com.norvitix.lib.cache.file.FileStorage
import com.norvitix.lib.cache.util.ClientSession
import com.norvitix.lib.cache.util.ResponseSink
import com.norvitix.lib.proxy.FragmentPreloadTask
import com.norvitix.lib.proxy.PreloadSource
import io.ktor.client.HttpClient

/** A proxied request: upstream URL, headers, Range start and inclusive end, HEAD, client gone. */
typealias RequestSpec = FileStorage

/** A preload request: fetch, cancel. */
typealias CacheRequest = PreloadSource

typealias RequestHandle = PreloadSource

typealias FragmentRequest = FragmentPreloadTask

/**
 * A cache that answers proxied requests.
 */
interface CacheSource {
    fun isCached(url: String): Boolean

    fun cacheKey(url: String): String

    fun cancel(request: RequestHandle)

    fun createRequest(proxyUrl: String, flags: Int, headers: Map<String, String>, client: HttpClient): CacheRequest

    suspend fun process(session: ClientSession, spec: RequestSpec, output: ResponseSink)
}
