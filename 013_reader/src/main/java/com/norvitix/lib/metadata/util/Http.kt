package com.norvitix.lib.metadata.util

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.reader.MetadataReader
import com.norvitix.lib.metadata.source.ChannelSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.cancel

object Http {

    /**
     * Sent with every request; OpenTagger.setDefaultRequestHeader sets them.
     */
    internal var defaultRequestHeaders: Map<String, String> = emptyMap()

    /**
     * A GET for url, asking for the first readSize bytes when readSize > 0; block may set more.
     */
    suspend fun downLoadFile(
        url: String,
        httpClient: HttpClient,
        readSize: Int = 0,
        block: HttpRequestBuilder.() -> Unit = {}
    ): HttpStatement = httpClient.prepareGet(url) {
        defaultRequestHeaders.forEach { (name, value) -> headers[name] = value }
        if (readSize > 0) {
            headers[HttpHeaders.Range] = "bytes=0-${readSize - 1}"
        }
        block()
    }

    /**
     * The file's total length: after the '/' of Content-Range on 206, Content-Length otherwise;
     * null when unknown.
     */
    fun getTotalLength(response: HttpResponse): Long? =
        if (response.status == HttpStatusCode.PartialContent) {
            response.headers[HttpHeaders.ContentRange]?.substringAfterLast('/')?.toLongOrNull()
        } else {
            response.contentLength()
        }

    /**
     * Reads the front of url with reader, over the streamed body of one ranged GET.
     */
    suspend fun request(
        url: String,
        httpClient: HttpClient,
        reader: MetadataReader,
        readSize: Int,
        properties: ReaderProperties
    ): MetadataInfo = downLoadFile(url, httpClient, readSize).execute { response ->
        if (!response.status.isSuccess()) {
            throw HttpException(response.status.value)
        }
        val channel = response.body<ByteReadChannel>()
        try {
            reader.read(
                ChannelSource(channel),
                properties.copy(sourceLength = getTotalLength(response) ?: properties.sourceLength)
            )
        } finally {
            channel.cancel()
        }
    }
}
