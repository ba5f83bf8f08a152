/*
 * Turns proxy failures into either an error reply written to the client sink or log output only.
 * The handleError overload that takes a sink sends HTTP status errors and open-stage
 * ProxyDataSourceException to handleErrorSuspend, and every other exception to logReadError.
 * writeError and the sink-less handleError are plain aliases for those two paths. The reply text
 * comes from ErrorMessages and goes through writeHeader, which swallows write failures.
 */
package com.norvitix.lib.cache.util

import com.norvitix.lib.cache.file.ErrorMessages
import com.norvitix.lib.cache.proxy.http.HttpStatusException
import java.io.IOException

object ProxyErrorHandler {

    /**
     * Every log call here uses this tag, and each Logger.error call is guarded by isLoggable for
     * it.
     */
    private const val TAG = "FragmentRequestProxyProcesser"

    // Failures while opening are answered to the client; failures while reading are only logged.
    suspend fun handleError(url: String, e: Exception, output: ProxySink) {
        when (e) {
            is HttpStatusException -> {
                handleErrorSuspend(url, e, output)
            }
            is ProxyDataSourceException -> {
                if (e.type == ProxyDataSourceException.TYPE_OPEN) {
                    handleErrorSuspend(url, e, output)
                } else {
                    logReadError(url, e)
                }
            }
            else -> {
                logReadError(url, e)
            }
        }
    }

    /**
     * Picks the reply by exception kind: an HttpStatusException reuses its own code, an open-stage
     * socket timeout gets 600, and everything else gets 502. If it is called directly with a
     * read-stage exception, that exception is also answered with 502.
     */
    suspend fun handleErrorSuspend(url: String, e: Exception, output: ProxySink) {
        when (e) {
            is HttpStatusException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("http error ${e.message}", tag = TAG)
                }
                writeHeader(
                    output,
                    ErrorMessages.messageFor(e.code)
                )
            }
            is ProxyDataSourceException -> {
                if (e.type == ProxyDataSourceException.TYPE_OPEN) {
                    // A connection timeout is answered with status 600.
                    if (e.reason == ProxyDataSourceException.ERROR_PROXY_SOCKET_TIMEOUT) {
                        writeHeader(output, ErrorMessages.messageFor(600))
                    } else {
                        // Any other open failure, including cleartext-not-permitted, is answered
                        // with 502.
                        writeHeader(output, ErrorMessages.messageFor(502))
                    }
                } else {
                    writeHeader(output, ErrorMessages.messageFor(502))
                }

                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("HttpDataSourceException $url ${e.message}", e, TAG)
                }
                val cause = e.cause
                // The underlying cause is reported separately only for ERROR_PROXY_READ failures
                // that carry one.
                if (e.reason == ProxyDataSourceException.ERROR_PROXY_READ && cause != null) {
                    Logger.logException(
                        cause,
                        TAG,
                        "acceptRead proxy source read Exception ${e.message}"
                    )
                }
            }
            is IOException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("IOException $url ${e.message}", e, TAG)
                }
                writeHeader(output, ErrorMessages.messageFor(502))
            }
            else -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("Exception ${e.message}", e, TAG)
                }
                // Unexpected exception types go to logException as well as to the error log.
                Logger.logException(e, TAG, "proxy source read Exception ${e.message}")
                writeHeader(output, ErrorMessages.messageFor(502))
            }
        }
    }

    suspend fun writeError(url: String, e: Exception, output: ProxySink) = handleErrorSuspend(url, e, output)

    /**
     * Has no sink, so it only logs, even for open-stage failures.
     */
    suspend fun handleError(url: String, e: Exception) = logReadError(url, e)

    /**
     * Uses the same type branches as handleErrorSuspend but writes nothing to the client.
     */
    suspend fun logReadError(url: String, e: Exception) {
        when (e) {
            is HttpStatusException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("acceptRead http error ${e.message}", tag = TAG)
                }
            }
            is ProxyDataSourceException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("acceptRead HttpDataSourceException $url ${e.message}", e, TAG)
                }
                val cause = e.cause
                if (e.reason == ProxyDataSourceException.ERROR_PROXY_READ && cause != null) {
                    Logger.logException(
                        cause,
                        TAG,
                        "acceptRead proxy source read Exception ${e.message}"
                    )
                }
            }
            is IOException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("v IOException $url ${e.message}", e, TAG)
                }
            }
            else -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.error("acceptRead Exception ${e.message}", e, TAG)
                }
                Logger.logException(e, TAG, "acceptRead proxy source read Exception ${e.message}")
            }
        }
    }
}
