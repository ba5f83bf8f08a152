package com.norvitix.lib.nocache

import com.norvitix.lib.io.RangeUtils
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

class HttpFetcher {
    /**
     * A GET with the caller's headers and Range: bytes=start-end (inclusive end); no Range for
     * the whole resource. The proxy's own Host, the client's Range and the headers ktor sets
     * itself are not passed on.
     */
    fun execute(url: String, headers: Map<String, String>, start: Long, end: Long): HttpRequestBuilder {
        return HttpRequestBuilder().apply {
            method = HttpMethod.Get
            url(url)
            for ((name, value) in headers) {
                if (!name.equals(HttpHeaders.Host, true) && !name.equals(HttpHeaders.Range, true) &&
                    !HttpHeaders.isUnsafe(name)
                ) {
                    header(name, value)
                }
            }
            RangeUtils.buildRangeHeader(start, end)?.let { header(HttpHeaders.Range, it) }
        }
    }
}
