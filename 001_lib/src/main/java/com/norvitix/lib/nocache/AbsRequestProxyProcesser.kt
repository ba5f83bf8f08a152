/*
 * Wraps each proxied request so that process logs it and runs the subclass's doProcess.
 * Cancellation is rethrown so coroutine cancellation still propagates, and any other exception
 * goes to ErrorReporter with the client writer. The companion derives a total content length from
 * Content-Length and Content-Range headers, returning -1 when neither yields one.
 */
package com.norvitix.lib.nocache

import com.norvitix.lib.io.CacheState
import com.norvitix.lib.io.ClientWriter
import com.norvitix.lib.io.ErrorReporter
import com.norvitix.lib.io.LogLevel
import com.norvitix.lib.io.Logger
import io.ktor.http.Headers
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

abstract class AbsRequestProxyProcesser : RequestProcessor {

    abstract suspend fun doProcess(cacheState: CacheState, request: Request, writer: ClientWriter)

    /**
     * Final so every subclass gets the same logging and error handling around doProcess.
     */
    final override suspend fun process(cacheState: CacheState, request: Request, writer: ClientWriter) {
        try {
            Logger.info("request $request", tag = "AbsRequestProxyProcesser")
            doProcess(cacheState, request, writer)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorReporter.report(request.url, e, writer)
        } finally {
            Logger.error("finish proxy request", tag = "AbsRequestProxyProcesser")
        }
    }

    companion object ContentLengthParser {

        fun parseContentLength(headers: Headers): Long {
            var length: Long = -1

            val headerContentLength = headers["Content-Length"]
            if (!headerContentLength.isNullOrEmpty()) {
                try {
                    length = headerContentLength.toLong()
                } catch (e: NumberFormatException) {
                    if (Logger.isLoggable(LogLevel.ERROR, "AbsRequestProxyProcesser")) {
                        Logger.error("Unexpected Content-Length [$headerContentLength]", tag = "AbsRequestProxyProcesser")
                    }
                }
            }

            val headerContentRange = headers["Content-Range"]
            if (!headerContentRange.isNullOrEmpty()) {
                // A value such as "bytes 0-99/1000" splits into two parts, and the total after the
                // slash is 1000.
                val values = headerContentRange.split("/")
                if (values.size == 2) {
                    val contentLength: Long = try {
                        values[1].toLong()
                    } catch (e: NumberFormatException) {
                        if (Logger.isLoggable(LogLevel.ERROR, "AbsRequestProxyProcesser")) {
                            Logger.error("Unexpected Content-Range [$headerContentRange]", e, "AbsRequestProxyProcesser")
                        }
                        -1L
                    }

                    if (length < 0) {
                        return contentLength
                    }
                    // With Content-Length 100 and total 1000 this returns 1000; with total "*" the
                    // parse fails, giving max(100, -1) = 100.
                    return max(length, contentLength)
                }
                // A Content-Range without exactly one slash yields -1 even when Content-Length
                // parsed.
                return -1
            }

            return length
        }
    }
}
