/*
 * Opens an HTTP stream for a DataSpec through an OkHttp Call.Factory and hands out its bytes until
 * closed. open either builds a request from the spec or replays a request and range returned by
 * the optional cache lookup. It then executes the request synchronously, checks the status and
 * content type, and skips leading bytes when the server ignored the range. The fields response,
 * inputStream, opened, bytesRemaining and bytesRead are shared between calls, so open must come
 * before read, and close releases what open acquired. getLength, getContentType and getUri report
 * on whichever response is currently held.
 */
package com.norvitix.lib.okhttp

import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import com.norvitix.lib.cache.core.CacheLookup
import com.norvitix.lib.cache.core.ContentRangeParser
import com.norvitix.lib.media.cache.exception.HttpResponseException
import com.norvitix.lib.cache.source.base.BaseDataSource
import com.norvitix.lib.cache.source.base.DataSource
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.cache.source.base.SourceInfo
import com.norvitix.lib.cache.util.ContentDispositionParser
import com.norvitix.lib.cache.util.ContentTypePredicate
import com.norvitix.lib.cache.util.HttpDataSourceException
import com.norvitix.lib.cache.util.LogLevel
import com.norvitix.lib.cache.util.Logger
import com.norvitix.lib.cache.util.RangeUtil
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import kotlin.math.max
import kotlin.math.min

/**
 * A null collaborator simply switches off its step: no cache replay, no content-type check, no
 * Content-Disposition rewriting.
 */
class OkHttpDataSource(
    private val callFactory: Call.Factory,
    private val contentTypePredicate: ContentTypePredicate?,
    private val contentDispositionParser: ContentDispositionParser?,
    private val cacheLookup: CacheLookup?
): BaseDataSource(true), SourceInfo {

    /**
     * Each createDataSource call returns a new source with the same callFactory and whatever
     * collaborators are set at that moment, so a setter call affects only sources created after
     * it.
     */
    class Builder(private val callFactory: Call.Factory): DataSource.Factory {

        private var contentTypePredicate: ContentTypePredicate? = null
        private var contentDispositionParser: ContentDispositionParser? = null
        private var cacheLookup: CacheLookup? = null

        fun setContentTypePredicate(contentTypePredicate: ContentTypePredicate): Builder {
           this.contentTypePredicate = contentTypePredicate
            return this
        }

        fun setContentDispositionParser(contentDispositionParser: ContentDispositionParser): Builder {
            this.contentDispositionParser = contentDispositionParser
            return this
        }

        fun setCacheLookup(cacheLookup: CacheLookup): Builder {
            this.cacheLookup = cacheLookup
            return this
        }

        override fun createDataSource(): DataSource {
            return OkHttpDataSource(callFactory, contentTypePredicate, contentDispositionParser, cacheLookup)
        }
    }

    /**
     * bytesRemaining is fixed by open, with -1 meaning unknown. bytesRead counts only bytes
     * returned by read, never the skipped bytes, so the pair bounds what read may still deliver.
     */
    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var inputStream: InputStream? = null
    private var opened = false
    private var bytesRemaining = 0L
    private var bytesRead = 0L

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        this.bytesRead = 0
        this.bytesRemaining = 0
        transferInitializing(dataSpec)

        val position = dataSpec.position
        val length = dataSpec.length
        // A non-null lookup result means the stored request and range string are sent in place of
        // a request built from dataSpec.
        val cached = cacheLookup?.lookup(dataSpec.uri, position, length)

        val builder = Request.Builder()
        // The spec's headers go on first; on the cached path, header() replaces any of them that
        // share a name with a cached header.
        dataSpec.httpRequestHeaders.forEach {
            builder.header(it.key, it.value)
        }

        val rangeHeader: String?
        if (cached == null) {
            // toHttpUrlOrNull returns null for strings that are not well-formed http or https
            // URLs, and that case is raised as an exception here.
            val url = dataSpec.uri.toHttpUrlOrNull()
                ?: throw HttpDataSourceException.create("Malformed URL", 1, 1004)
            builder.url(url)

            // An explicit body takes precedence. A POST without one gets an empty body, because
            // OkHttp refuses a POST with a null body.
            val requestBody = when {
                dataSpec.httpBody != null -> {
                    with(RequestBody.Companion) { dataSpec.httpBody!!.toRequestBody(null) }
                }

                dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST -> {
                    with(RequestBody.Companion) { ByteArray(0).toRequestBody(null) }
                }

                else -> null
            }
            builder.method(dataSpec.httpMethodString, requestBody)
            // If this returns null, no Range header is added below.
            rangeHeader = RangeUtil.rangeHeader(position, length)
        } else {
            val (cachedRequest, cachedRange) = cached
            builder.url(cachedRequest.url)
            cachedRequest.headers.forEach {
                builder.header(it.key.toString(), it.value.toString())
            }

            val cachedBody = cachedRequest.body
            if (cachedBody != null) {
                builder.method(
                    cachedRequest.method,
                    with(RequestBody.Companion) { cachedBody.bytes.toRequestBody(cachedBody.contentType.toMediaType()) },
                )
            } else {
                builder.method(cachedRequest.method, null)
            }

            rangeHeader = cachedRange
        }

        if (rangeHeader != null) {
            builder.header("Range", rangeHeader)
        }
        // When flag 1 is clear, an unencoded body is requested so that byte counts and offsets
        // match the raw content rather than a compressed stream.
        if (!dataSpec.isFlagSet(1)) {
            builder.addHeader("Accept-Encoding", "identity")
        }

        val request = builder.build()
        val call = callFactory.newCall(request)
        // The call blocks the current thread, and any IOException from it is rethrown as
        // HttpDataSourceException.
        val r = try {
            call.execute()
        } catch (e: IOException) {
            throw HttpDataSourceException.create(e, 1)
        }

        this.response = r
        val body: ResponseBody = r.body
        // The stream is taken before the status check, so closeResponse has something to release
        // on every error path below.
        inputStream = body.byteStream()

        val responseCode = r.code
        if (!r.isSuccessful) {
            // A range starting exactly at the end of the content is answered with 416: nothing left to read.
            if (responseCode == 416) {
                val contentRangeHeader = r.headers["Content-Range"]
                val contentLength = if (!contentRangeHeader.isNullOrEmpty()) {
                    ContentRangeParser.parse(contentRangeHeader).second
                } else {
                    -1
                }
                if (contentLength is Long && position == contentLength) {
                    opened = true
                    transferStarted(dataSpec)
                    return if (dataSpec.length != -1L) dataSpec.length else 0
                }
            }
            closeResponse()
            throw HttpResponseException(responseCode, "code error $responseCode")
        }

        // When the body has no media type, an empty string is what the parser and predicate
        // receive.
        var contentType = body.contentType()?.toString() ?: ""
        if (contentDispositionParser != null) {
            val contentDisposition = r.headers["Content-Disposition"]
            contentType = contentDispositionParser.parse(contentType, contentDisposition)
        }
        // A rejected type releases the response before the exception is thrown, so the caller
        // never holds an open body.
        if (contentTypePredicate != null && !contentTypePredicate.test(contentType)) {
            closeResponse()
            throw HttpDataSourceException.create("not support $contentType",
                1,
                2003)
        }

        // A 200 answer to a ranged request carries the whole content, so the leading bytes are skipped here.
        val bytesToSkip = if (responseCode == 200 && position != 0L) position else 0
        // For example, position 500, a 200 response, Content-Length 2000 and unknown length give
        // 500 skipped and bytesRemaining 1500. A 206 response skips nothing and uses its partial
        // length directly.
        bytesRemaining = if (length != -1L) {
            length
        } else {
            val contentLength = body.contentLength()
            if (contentLength != -1L) contentLength - bytesToSkip else -1L
        }

        opened = true
        // The transfer is started before skipping, so skipped bytes reported through
        // onBytesTransferred count as part of this transfer.
        transferStarted(dataSpec)

        try {
            var skipped = bytesToSkip
            if (skipped != 0L) {
                val buffer = ByteArray(4096)
                try {
                    // Skipping 10000 bytes reads chunks of 4096, 4096 and 1808. The interrupt flag
                    // is checked after each read, and reaching end of stream early fails the open.
                    while (skipped > 0) {
                        val readLength = min(skipped, buffer.size.toLong()).toInt()
                        val read = inputStream!!.read(buffer, 0, readLength)
                        if (Thread.currentThread().isInterrupted) {
                            throw InterruptedIOException()
                        }
                        if (read == -1) {
                            throw HttpDataSourceException.create( "skip position out of range", 1, 2008)
                        }
                        skipped -= read
                        onBytesTransferred(read)
                    }
                } catch (e: Exception) {
                    // Errors already in this type pass through unchanged, while others, including
                    // the interrupt, are wrapped. The outer catch then closes the response in both
                    // cases.
                    if (e is HttpDataSourceException) {
                        throw e
                    }
                    throw HttpDataSourceException.create("skipFully ${e.message}", e, 1, 2000)
                }
            }
        } catch (e: HttpDataSourceException) {
            closeResponse()
            throw e
        }
        return bytesRemaining
    }

    override fun getUri(): String? {
        // OkHttp's response.request is the last request sent, so after redirects this is the final
        // URL. It is null before open and after close.
        return response?.request?.url?.toString()
    }

    /**
     * For example, bytesRemaining 1500, bytesRead 1400 and a 4096 request read at most 100 bytes.
     * Once bytesRead equals bytesRemaining, -1 is returned without touching the stream.
     */
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) {
            return 0
        }
        val readLength = if (bytesRemaining != -1L) {
            val bytesRemaining = bytesRemaining - bytesRead
            if (bytesRemaining == 0L) {
                return -1
            }
            min(readLength.toLong(), bytesRemaining).toInt()
        } else {
            readLength
        }

        try {
            val read: Int = inputStream!!.read(buffer, offset, readLength)
            if (read == -1) {
                return -1
            }
            bytesRead += read
            onBytesTransferred(read)
            return read
        } catch (e: IOException) {
            throw HttpDataSourceException.create(e, 2)
        }
    }

    /**
     * Only the first close after a successful open acts; later calls do nothing.
     */
    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
            closeResponse()
        }
    }

    /**
     * The total after "/" in Content-Range overrides a smaller Content-Length. For example,
     * Content-Length 500 with "bytes 500-999/2000" gives 2000. A "*" total leaves 500, and a
     * header without exactly one "/" gives -1.
     */
    override fun getLength(): Long {
        var contentLength = -1L
        val contentLengthHeader = response?.headers?.get("Content-Length")
        if (!contentLengthHeader.isNullOrEmpty()) {
            try {
                contentLength = contentLengthHeader.toLong()
            } catch (e: NumberFormatException) {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("Unexpected Content-Length [$contentLengthHeader]", e, TAG)
                }
            }
        }

        val contentRangeHeader = response?.headers?.get("Content-Range")
        if (!contentRangeHeader.isNullOrEmpty()) {
            val bytes = contentRangeHeader.split("/")
            contentLength = if (bytes.size == 2) {
                val contentLengthFromRange = try {
                    bytes[1].toLong()
                } catch (e: NumberFormatException) {
                    if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                        Logger.error("Unexpected Content-Range [$contentRangeHeader]", e, TAG)
                    }
                    -1L
                }
                if (contentLength < 0) contentLengthFromRange else max(contentLength, contentLengthFromRange)
            } else {
                -1L
            }
        }
        return contentLength
    }

    override fun getContentType(): String {
        // Returns "unknown" when there is no response or no media type, and otherwise applies the
        // same Content-Disposition rewrite as open.
        var contentType = response?.body?.contentType() ?: return "unknown"
        var rv = contentType.toString()
        if (contentDispositionParser != null) {
            val contentDisposition = response?.headers?.get("Content-Disposition")
            rv = contentDispositionParser.parse(rv, contentDisposition)
        }

        return rv
    }

    /**
     * Errors from closing the body are swallowed, and inputStream is cleared even when no response
     * is held, so repeated calls are harmless.
     */
    private fun closeResponse() {
        if (response != null) {
            runCatching {
                response?.body?.close()
            }
            response = null
        }
        inputStream = null
    }

    companion object {
        private const val TAG = "OkHttpDataSource"
    }
}
