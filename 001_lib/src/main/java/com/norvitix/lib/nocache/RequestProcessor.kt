/*
 * A proxy backend implements this contract. process writes one request's response to a
 * ClientWriter given its CacheState, and createTask may return null instead of a preload task.
 */
package com.norvitix.lib.nocache

import com.norvitix.lib.io.CacheState
import com.norvitix.lib.io.ClientWriter
import io.ktor.client.HttpClient

/**
 * Answers a proxied request, writing the response to the client.
 */
interface RequestProcessor {
    suspend fun process(cacheState: CacheState, request: Request, writer: ClientWriter)

    fun supportType(mimeType: String): Boolean

    fun createTask(url: String, mode: Int, headers: Map<String, String>, client: HttpClient): ProxyTask?

    fun configure(config: CacheConfig)

    fun normalizeKey(key: String): String
}
