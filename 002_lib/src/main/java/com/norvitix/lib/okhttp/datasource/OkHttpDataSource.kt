/*
 * Opens an HTTP request through an OkHttp call factory for a DataSpec and streams the response
 * body back within a byte budget. When a range cache resolves the URI and range, the request is
 * rebuilt from the cached upstream request and its Range header. Otherwise it is built from the
 * DataSpec's own URI, method, body and computed range. After a call, open checks the status and
 * content type and skips leading bytes when a 200 reply ignored the requested offset. Callers open
 * first, then read or query length, type and URI, and finally close, which releases the response
 * body.
 */
package com.norvitix.lib.okhttp.datasource

import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import com.norvitix.lib.okhttp.datasource.cache.upstream.AbstractStream
import com.norvitix.lib.okhttp.datasource.cache.upstream.DataSource
import com.norvitix.lib.okhttp.datasource.cache.upstream.DataSpec
import com.norvitix.lib.okhttp.datasource.cache.upstream.HttpDataSource
import com.norvitix.lib.okhttp.datasource.http.HttpException
import com.norvitix.lib.proxy.HttpRequestParser
import com.norvitix.lib.proxy.RangeCache
import com.norvitix.lib.proxy.error.ContentTypePredicate
import com.norvitix.lib.proxy.error.ContentTypeResolver
import com.norvitix.lib.proxy.error.DataSourceException
import com.norvitix.lib.proxy.error.HttpRanges
import com.norvitix.lib.proxy.error.LogLevel
import com.norvitix.lib.proxy.error.Logger
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import kotlin.text.split

class OkHttpDataSource(
    private val callFactory: Call.Factory,
    private val contentTypePredicate: ContentTypePredicate?,
    private val contentTypeResolver: ContentTypeResolver?,
    private val rangeCache: RangeCache?,
) : AbstractStream(true), HttpDataSource {

    /**
     * Builder for data sources that share one call factory; the setters return the factory for
     * chaining, and each created source gets the collaborators set at that moment.
     */
    class OkHttpDataSourceFactory(
        private val callFactory: Call.Factory
    ) : DataSource.DataSourceFactory {

        private var contentTypePredicate: ContentTypePredicate? = null
        private var contentTypeResolver: ContentTypeResolver? = null
        private var rangeCache: RangeCache? = null

        public fun setContentTypePredicate(contentTypePredicate: ContentTypePredicate): OkHttpDataSourceFactory {
            this.contentTypePredicate = contentTypePredicate
            return this
        }

        public fun setContentTypeResolver(contentTypeResolver: ContentTypeResolver): OkHttpDataSourceFactory {
            this.contentTypeResolver = contentTypeResolver
            return this
        }

        public fun setRangeCache(rangeCache: RangeCache): OkHttpDataSourceFactory {
            this.rangeCache = rangeCache
            return this
        }

        override fun createDataSource(): DataSource {
            return OkHttpDataSource(callFactory, contentTypePredicate, contentTypeResolver, rangeCache)
        }
    }

    /**
     * Per-open state filled by open and cleared by closeConnection; a bytesRemaining of -1 means
     * the length is unknown and reads run until end of stream.
     */
    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var inputStream: InputStream? = null
    private var opened = false
    private var bytesRemaining: Long = 0
    private var bytesRead: Long = 0

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        bytesRead = 0L
        bytesRemaining = 0L
        transferInitializing(dataSpec)

        val position = dataSpec.position
        val length = dataSpec.length

        // A non-null result pairs the upstream request to replay (first) with the Range header to
        // send (second); null means the DataSpec itself is requested.
        val cached = rangeCache?.resolve(dataSpec.uri, position, length)

        val requestBuilder = Request.Builder()
        for ((key, value) in dataSpec.httpRequestHeaders) {
            requestBuilder.header(key, value)
        }

        val rangeHeader: String?
        if (cached == null) {
            val url = dataSpec.uri.toHttpUrlOrNull()
                ?: throw DataSourceException.create("Malformed URL", 1, 1004)
            requestBuilder.url(url)

            var requestBody: RequestBody? = null
            if (dataSpec.httpBody != null) {
                requestBody = dataSpec.httpBody.toRequestBody()
            } else if (dataSpec.httpMethodCode == 2) {
                requestBody = ByteArray(0).toRequestBody()
            }
            requestBuilder.method(dataSpec.httpMethod, requestBody)

            // The helper may return null, in which case no Range header is sent below.
            rangeHeader = HttpRanges.rangeHeader(position, length)
        } else {
            val upstream = cached.first
            requestBuilder.url(upstream.url)
            // These use header, so upstream values replace any same-named headers copied from the
            // DataSpec above.
            for ((key, value) in upstream.headers) {
                requestBuilder.header(key, value)
            }

            if (upstream.body != null) {
                requestBuilder.method(upstream.method, upstream.body.bytes.toRequestBody(upstream.body.contentType.toMediaTypeOrNull()))
            } else {
                requestBuilder.method(upstream.method, null)
            }

            rangeHeader = cached.second
        }

        if (rangeHeader != null) {
            requestBuilder.header("Range", rangeHeader)
        }

        // Unless flag 1 is set, identity encoding is asked for so that positions and lengths refer
        // to the body bytes as sent.
        if (!dataSpec.isFlagSet(1)) {
            requestBuilder.addHeader("Accept-Encoding", "identity")
        }

        val call = callFactory.newCall(requestBuilder.build())

        val currentResponse: Response
        val responseBody: ResponseBody
        try {
            response = call.execute()
            currentResponse = response!!
            responseBody = currentResponse.body
            inputStream = responseBody.byteStream()
        } catch (e: IOException) {
            throw DataSourceException.create(e, 1)
        }

        val code = currentResponse.code
        if (!currentResponse.isSuccessful) {
            // A 416 is treated as an empty but successful open when the Content-Range total parsed
            // from the header equals the requested position. The fallback -1 is an Int, so it
            // never passes the Long check below. On that path the response stays open until close.
            if (code == 416) {
                val contentRange = currentResponse.headers["Content-Range"]
                val rangeLen: Any? = if (!contentRange.isNullOrEmpty()) {
                    HttpRequestParser.parse(contentRange).second
                } else {
                    -1
                }
                if (rangeLen is Long && position == rangeLen) {
                    opened = true
                    transferStarted(dataSpec)
                    return if (dataSpec.length != -1L) dataSpec.length else 0L
                }
            }

            closeConnection()
            throw HttpException(code, "code error $code")
        }

        // The resolver can rewrite the reported type using Content-Disposition, and the predicate
        // then judges the resolved value.
        var contentType = responseBody.contentType()?.toString() ?: ""
        if (contentTypeResolver != null) {
            val contentDisposition = currentResponse.headers["Content-Disposition"]
            contentType = contentTypeResolver.resolve(contentType, contentDisposition)
        }

        if (contentTypePredicate != null) {
            if (!contentTypePredicate.test(contentType)) {
                closeConnection()
                throw DataSourceException.create("not support $contentType", 1, 2003)
            }
        }

        // A 200 to a request at a nonzero position carries the whole body, so the first position
        // bytes are discarded. For example, position 500 with Content-Length 2000 skips 500 and
        // leaves 1500 remaining.
        val bytesToSkip = if (code == 200 && dataSpec.position != 0L) dataSpec.position else 0L

        bytesRemaining = if (dataSpec.length != -1L) dataSpec.length else {
            val len = responseBody.contentLength()
            if (len != -1L) len - bytesToSkip else -1L
        }

        opened = true
        // opened is set before skipping, so a failed skip leaves close able to report the end of
        // the transfer.
        transferStarted(dataSpec)

        try {
            skipFully(bytesToSkip)
        } catch (e: DataSourceException) {
            closeConnection()
            throw e
        }

        return bytesRemaining
    }

    /**
     * Reports the URL of the request that produced the response, which OkHttp sets to the final
     * request after redirects.
     */
    override fun getUri(): String? {
        return response?.request?.url?.toString()
    }

    /**
     * Each read is capped at what is left of the budget. For example, with bytesRemaining 1500 and
     * bytesRead 1400, a 4096-byte request reads at most 100 bytes. Once the budget is spent, it
     * returns -1 without touching the stream.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return try {
            if (length == 0) return 0

            val remaining = if (bytesRemaining != -1L) {
                val rem = bytesRemaining - bytesRead
                if (rem == 0L) return -1
                minOf(length.toLong(), rem).toInt()
            } else {
                length
            }

            val read = inputStream!!.read(buffer, offset, remaining)
            if (read == -1) return -1
            bytesRead += read
            bytesTransferred(read)
            read
        } catch (e: IOException) {
            throw DataSourceException.create(e, 2)
        }
    }

    /**
     * Acts only after an open that set opened, so calling it twice, or after an open that failed
     * earlier, does nothing.
     */
    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
            closeConnection()
        }
    }

    /**
     * Errors while closing the body are swallowed, and the stream reference is dropped even when
     * no response was held.
     */
    private fun closeConnection() {
        if (response != null) {
            try {
                response?.body?.close()
            } catch (ignored: Throwable) {
            }
            response = null
        }
        inputStream = null
    }

    /**
     * Reads and discards data in 4096-byte chunks, checking for thread interruption after each
     * read. Reaching end of stream early raises code 2008. DataSourceException passes through
     * unchanged, while any other exception, including the interruption, is wrapped with code 2000.
     */
    private fun skipFully(bytesToSkip: Long) {
        if (bytesToSkip == 0L) return

        var remaining = bytesToSkip
        val buffer = ByteArray(4096)
        try {
            while (remaining > 0) {
                val readLength = minOf(remaining, buffer.size.toLong()).toInt()
                val read = inputStream!!.read(buffer, 0, readLength)
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                if (read == -1) {
                    throw DataSourceException.create(
                        "skip position out of range",
                        1,
                        2008
                    )
                }
                remaining -= read
                bytesTransferred(read)
            }
        } catch (e: Exception) {
            if (e is DataSourceException) throw e
            throw DataSourceException.create(
                "skipFully ${e.message}",
                e,
                1,
                2000
            )
        }
    }

    /**
     * Starts from Content-Length, then prefers the total after "/" in Content-Range when that
     * total is larger. For example, Content-Length 100 with "bytes 0-99/5000" gives 5000, while a
     * total of "*" fails to parse and leaves 100. A Content-Range without exactly one "/" forces
     * -1.
     */
    override fun getLength(): Long {
        var contentLength = response?.headers?.get("Content-Length") ?: ""
        var length: Long = -1L
        if (contentLength.isNotEmpty()) {
            try {
                length = contentLength.toLong()
            } catch (e: NumberFormatException) {
                if (Logger.isLoggable(LogLevel.ERROR, "OkHttpDataSource")) {
                    Logger.error(
                        "Unexpected Content-Length [$contentLength]",
                        e,
                        "OkHttpDataSource"
                    )
                }
            }
        }

        contentLength = response?.headers?.get("Content-Range") ?: ""
        if (contentLength.isNotEmpty()) {
            val matcher = contentLength.split("/")
            if (matcher.size == 2) {
                var contentLengthFromRange: Long = -1L
                try {
                    contentLengthFromRange = matcher[1].toLong()
                } catch (e: NumberFormatException) {
                    if (Logger.isLoggable(LogLevel.ERROR, "OkHttpDataSource")) {
                        Logger.error(
                            "Unexpected Content-Range [$contentLength]",
                            e,
                            "OkHttpDataSource"
                        )
                    }
                }
                length =
                    if (length < 0) contentLengthFromRange else maxOf(length, contentLengthFromRange)
            } else {
                length = -1L
            }
        }
        return length
    }

    /**
     * Returns "unknown" when there is no response or no media type; otherwise it applies the same
     * resolver that open uses.
     */
    override fun getContentType(): String {
        val mediaType = response?.body?.contentType()?.toString() ?: return "unknown"
        var contentType = mediaType
        if (contentTypeResolver != null) {
            contentType = contentTypeResolver.resolve(mediaType, response?.headers?.get("Content-Disposition"))
        }
        return contentType
    }
}
