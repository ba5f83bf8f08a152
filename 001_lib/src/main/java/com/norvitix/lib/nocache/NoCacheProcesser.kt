/*
 * Streams an upstream HTTP response straight to a client writer without storing it. doProcess
 * passes each request to writeResponse. writeResponse builds the request through the fetcher,
 * checks the status and MIME type, and writes a response header. It then copies the body in chunks
 * until the request is finished, the body ends, or the client or state stops it. Failures are
 * wrapped in LibException, with a first code of 2 while reading the body and 1 otherwise, and
 * coroutine cancellation is always rethrown untouched.
 */
package com.norvitix.lib.nocache

import com.norvitix.lib.error.HttpCodeException
import com.norvitix.lib.io.ClientWriter
import com.norvitix.lib.io.ResponseHeaderWriter
import com.norvitix.lib.io.CacheState
import com.norvitix.lib.io.ContentTypeResolver
import com.norvitix.lib.io.ContentFilter
import com.norvitix.lib.io.LibException
import com.norvitix.lib.io.LogLevel
import com.norvitix.lib.io.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

internal class NoCacheProcesser(
    private val client: HttpClient,
    private val resolver: ContentTypeResolver?,
    val filter: ContentFilter?,
    private val fetcher: HttpFetcher,
): AbsRequestProxyProcesser() {
    override suspend fun doProcess(
        state: CacheState,
        request: CacheRequest,
        writer: ClientWriter
    ) {
        writeResponse(request, writer, state)
    }

    private suspend fun writeResponse(request: CacheRequest,
                                      writer: ClientWriter,
                                      state: CacheState
    ) {

        // One 65536-byte buffer is reused for every read, so a 150000-byte body takes at least
        // three reads, because readAvailable may fill less than the whole buffer.
        val buf = ByteArray(BUFFER_SIZE)
        try {
            // The response is handled inside the execute block, so the body channel is only read
            // while that block runs.
            HttpStatement(
                fetcher.execute(
                    request.url,
                    request.headers,
                    request.rangeStart,
                    request.rangeEnd
                ),
                client
            ).execute { response: HttpResponse ->

                val contentLength = ContentLengthParser.parseContentLength(response.headers)
                val code = response.status.value
                // Any 2xx status passes, so a 206 partial response to a ranged request is
                // accepted, while a 304 or 404 goes to the error branch.
                if (code in 200..299) {
                    val contentType = response.contentType()
                    // A missing Content-Type gives an empty MIME string, and the resolver, when
                    // set, may replace it using the Content-Disposition header.
                    var mimeType = contentType?.toString() ?: ""
                    if (resolver != null) {
                        val disposition = response.headers["Content-Disposition"]
                        mimeType = resolver.resolve(mimeType, disposition)
                    }

                    // The type is rejected before any header is written, so the client receives
                    // nothing from this response.
                    if (filter != null && !filter.supportsType(mimeType)) {
                        throw LibException.create("not support", 1, 2003)
                    }

                    val responseHeader = ResponseHeaderFactory.create(
                        request.rangeStart,
                        request.rangeEnd,
                        contentLength,
                        mimeType
                    )
                    // The response header is built from the status headers and passed here before
                    // the first body byte reaches the writer.
                    ResponseHeaderWriter.write(writer, responseHeader)
                    val channel : ByteReadChannel = response.call.body()
                    var cacheLength = 0
                    try {
                        while (!request.isFinished()) {
                            val read = channel.readAvailable(buf, 0, buf.size)
                            // A read of -1 marks the end of the body, and 0 means no bytes were
                            // ready, so the loop reads again.
                            if (read == -1) {
                                break
                            }

                            if (read == 0) {
                                continue
                            }

                            // This check comes after a read and before the write, so the bytes
                            // just read are dropped once the client has gone.
                            if (writer.isClosed || state.isCancelled) {
                                if (Logger.isEnabled(LogLevel.DEBUG, "NoCacheProcesser")) {
                                    Logger.debug("client close", tag = "NoCacheProcesser")
                                }
                                // This leaves only the execute block, so the finally below still
                                // cancels the channel and writeResponse returns without an error.
                                return@execute
                            }
                            // A failed write to the client only ends the transfer, it is not reported as an error
                            try {
                                writer.write(buf, 0, read)
                                cacheLength += read
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                if (Logger.isEnabled(LogLevel.ERROR, "NoCacheProcesser")) {
                                    Logger.error("write to client error ${ e.message }", tag = "NoCacheProcesser")
                                }
                                // Cancelling the channel here stops the download at once, and the
                                // finally cancels it again on the way out.
                                channel.cancel()
                                break
                            }
                        }
                    } catch (e: IOException) {
                        // Read failures get a first code of 2, which sets them apart from the code
                        // 1 used by the outer handlers.
                        throw LibException.create(e, 2)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        throw LibException.create("read network error", e, 2, 2001)
                    } finally {
                        channel.cancel()
                    }
                } else {
                    Logger.error("http code error $code", tag = "NoCacheProcesser")
                    // Non-2xx statuses are raised as HttpCodeException, which then passes through
                    // the outer handlers below.
                    throw HttpCodeException(code, "code error $code")
                }
            }
        }  catch (e: LibException) {
            throw e
        } catch (e: IOException) {
            throw LibException.create(e, 1)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw LibException.create("read network error", e, 1, 1004)
        }
    }

    /**
     * This processer reports no MIME type as supported, creates no task, ignores configuration and
     * uses keys as given.
     */
    override fun supportType(mimeType: String): Boolean {
        return false
    }

    override fun createTask(
        url: String,
        mode: Int,
        headers: Map<String, String>,
        client: HttpClient
    ): ProxyTask? {
        return null
    }

    override fun configure(config: CacheConfig) {

    }

    override fun normalizeKey(key: String) = key

    companion object {
        private const val BUFFER_SIZE = 65536
    }
}
