/*
 * Serves proxy client requests for a resource from a fragment-aware cache and reports whether a
 * resource is already cached. For each request, process builds a SpitCacheDataSource, and
 * streamResponse turns the request's range into a DataSpec, opens the source, writes a
 * content-range header and then copies data to the response sink in 64 KiB chunks. finishRequest
 * runs after streaming in every case and closes the source. isCached and cacheKey share one key
 * derivation, from a DataSpec at position 0, for the whole-resource cache.
 */
package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.core.CacheKeyFactory
import com.norvitix.lib.cache.core.CacheRequest
import com.norvitix.lib.cache.core.CacheSource
import com.norvitix.lib.cache.core.ContentRangeParser
import com.norvitix.lib.cache.core.FragmentRequest
import com.norvitix.lib.cache.core.RequestHandle
import com.norvitix.lib.cache.core.RequestSpec
import com.norvitix.lib.cache.index.CacheIndex
import com.norvitix.lib.cache.source.base.DataSource
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.cache.util.ClientSession
import com.norvitix.lib.cache.util.ErrorResponder
import com.norvitix.lib.cache.util.LogLevel
import com.norvitix.lib.cache.util.Logger
import com.norvitix.lib.cache.util.ResponseSink
import com.norvitix.lib.cache.util.ResponseWriter
import com.norvitix.lib.kmp.file.createFile
import io.ktor.client.HttpClient

/**
 * Implements CacheSource over the Cache, the span index and the key generator passed in; the only
 * state it holds is these constructor references.
 */
class FragmentRequestProxyProcessor(private val cache: Cache,
                                    private val urlKeyFactory: CacheKeyFactory,
                                    private val storage: CacheIndex,
                                    private val keyGenerator: CacheSupport.CacheSpanManager,
                                    private val listener: CacheListener?) : CacheSource {

    /**
     * Reports a hit in two ways: the span's fragment file at index 1 exists and is non-empty, or
     * the whole resource is fully cached.
     */
    override fun isCached(url: String): Boolean {
        val cacheKey = urlKeyFactory.getCacheKey(url)
        // 尝试打开分段文件
        val span = storage.getSpan(cacheKey)
        var cached = if (span != null) {
            val cacheFile = createFile(span.getFilePath(1).toString())
            if (!cacheFile.exists() || cacheFile.length() <= 0){
                false
            } else {
                true
            }
        } else {
            // 没有分段文件，检查非分段文件
            false
        }
        // Fallback check for the whole resource: an unknown content length (-1) always means not
        // cached, so a length of 1000 counts as cached only once all 1000 bytes from offset 0 are
        // stored.
        if (!cached){
            val dataSpec = DataSpec.Builder().setUri(url).setPosition(0).build()
            val fullCache = keyGenerator.keyFactory.getCacheKey(dataSpec)
            val cacheLen = cache.getContentLength(fullCache)
            cached = cacheLen != -1L && cache.getCachedBytes(fullCache, 0, Long.MAX_VALUE) >= cacheLen
        }
        return cached
    }

    /**
     * Uses the same position-0 DataSpec key as the fallback in isCached, so both refer to one
     * cache entry.
     */
    override fun cacheKey(url: String): String = keyGenerator.keyFactory.getCacheKey(DataSpec.Builder().setUri(url).setPosition(0).build())

    override fun cancel(request: RequestHandle) {
        cache.cancelRequest(request)
    }

    override fun createRequest(proxyUrl: String, flags: Int, headers: Map<String, String>, client: HttpClient): CacheRequest {
        return FragmentRequest(proxyUrl, headers, 0, flags, client)
    }

    /**
     * If streamResponse throws, size stays 0, and the finally block still closes the data source.
     */
    override suspend fun process(session: ClientSession, spec: RequestSpec, output: ResponseSink) {
        val dataSource = SpitCacheDataSource(
            urlKeyFactory, storage, spec, keyGenerator
        )

        var size = 0
        try {
            size = streamResponse(session, spec, output, dataSource)
        } finally {
            finishRequest(dataSource, size, spec)
        }
    }

    private suspend fun streamResponse(
        session: ClientSession,
        spec: RequestSpec,
        output: ResponseSink,
        dataSource: SpitCacheDataSource
    ): Int {
        var clientWriteSize = 0
        try {
            // A position of -1 means no range was asked for, so reading starts at 0 with no length
            // limit.
            val from = if (spec.position == -1L) 0L else spec.position
            val to = if (spec.position == -1L) {
                -1L
            } else if (spec.length == -1L || spec.length == -2L) {
                -1L
            } else {
                // spec.length acts as an inclusive end offset here: position 100 and length 199
                // give 199 - 100 + 1 = 100 bytes; -1 and -2 both mean read to the end.
                spec.length - spec.position  + 1
            }

            val dataSpec = DataSpec.Builder()
                .setUri(spec.uri)
                .setPosition(from)
                .setLength(to)
                .setFlags(6)
                .setHttpRequestHeaders(spec.headers)
                .build()
            Logger.log("int request dataSpec $dataSpec", tag = TAG)

            listener
            val length = dataSource.open(dataSpec)
            val totalLength = dataSource.length
            val mimeType = dataSource.contentType

            if (Logger.isLoggable(LogLevel.INFO, TAG)) {
                Logger.logMessage("accept request ${spec.position} ${spec.length} $totalLength $length $mimeType", tag = TAG)
            }

            // The header is built from the client's original position and length, with the total
            // length and MIME type the opened source reports.
            val header = ContentRangeParser.buildHeader(spec.position, spec.length, totalLength, mimeType)
            if (Logger.isLoggable(LogLevel.DEBUG, TAG)) {
                Logger.logMessage("write header\n$header", tag = TAG)
            }

            ResponseWriter.writeHeader(
                output,
                header
            )
        } catch (e: Exception) {
            ErrorResponder.writeError(spec.uri, e, output)
            return clientWriteSize
        }

        Logger.logMessage("write heder finish start read response", tag = TAG)
        val buffer = ByteArray(65536)
        var readCount = 0
        var mayHasNext = false
        // A HEAD request gets only the header, so it returns before any read.
        if (spec.isHeadRequest) {
            if (Logger.isLoggable(LogLevel.INFO, TAG)) Logger.logMessage("head request", tag = TAG)
            return clientWriteSize
        }

        while (true){
            // A chunk's size is added on the pass after it was written. A failed or skipped write
            // never sets the flag, so it is never counted.
            if (mayHasNext) {
                clientWriteSize += readCount
                mayHasNext = false
                continue
            }
            if (spec.isFinished) break
            readCount = try {
                dataSource.read(buffer, 0, buffer.size)
            } catch (e: Exception) {
                ErrorResponder.handleError(spec.uri, e)
                break
            }
            if (readCount == -1) {
                // EOF
                break
            }
            // A zero-byte read writes nothing and simply reads again.
            if (readCount == 0) {
                mayHasNext = false
                continue
            }
            try {
                // Check if client closed connection
                if (output.isClosed() || session.isClosed()) {
                    if (Logger.isLoggable(LogLevel.DEBUG, TAG)) Logger.logMessage("client close", tag = TAG)
                    break
                }
                // Write data to client
                output.write(buffer, 0, readCount)
            } catch (e: Exception) {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) Logger.error("write to client error ${e.message}", e, TAG)
                break
            }
            mayHasNext = true
        }
        return clientWriteSize
    }

    /**
     * Close errors are logged and not rethrown, so a failed close in process's finally block
     * cannot hide the result or an earlier exception.
     */
    private fun finishRequest(dataSource: DataSource, size: Int, spec: RequestSpec) {
        try {
            dataSource.close()
        } catch (e : Exception) {
            Logger.error("dataSource.close() error ${e.message}", e, TAG)
            Logger.exception(e, TAG,  "dataSource close Exception ${e.message}")
        }
        listener
        if (Logger.isLoggable(LogLevel.DEBUG, TAG)) Logger.logMessage("request finish $size $spec", tag = TAG)
    }

    companion object {
        /**
         * Tag passed to every log call in this class.
         */
        private const val TAG = "FragmentRequestProxyProcesser"
    }
}
