/*
 * Turns failures from reading a proxied source into log output and, for some of them, an HTTP
 * error response written back through a ResponseWriter. handleFailure is the entry point:
 * HttpErrorException and kind-1 DataSourceException go to handleFailureSuspended, which builds a
 * message with HttpRequestParser.errorMessage and writes it through ResponseWriterHelper, while
 * all other failures go only to logReadFailure. Both paths write debug lines only when
 * Logger.isLoggable allows it. They also report to Logger.log, whatever the level, for
 * DataSourceException code 1004 with a cause and for unrecognized exception types. The object
 * keeps no state beyond TAG.
 */
package com.norvitix.lib.proxy.error

import com.norvitix.lib.proxy.http.exception.HttpErrorException
import com.norvitix.lib.proxy.HttpRequestParser
import java.io.IOException

internal object ProxyErrorHandler {

    /**
     * Shared by every Logger.isLoggable check and log call in this object.
     */
    private const val TAG = "FragmentRequestProxyProcesser"

    @JvmStatic
    fun logReadFailure(source: String, error: Exception) {
        when (error) {
            is HttpErrorException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d("acceptRead http error ${error.message}", tag = TAG)
                }
            }

            is DataSourceException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d("acceptRead HttpDataSourceException $source ${error.message}", error, TAG)
                }
                val cause = error.cause
                // Code 1004 with a non-null cause also reports the underlying cause through
                // Logger.log, on top of the gated debug line.
                if (error.code == 1004 && cause != null) {
                    Logger.log(cause, TAG, "acceptRead proxy source read Exception ${error.message}")
                }
            }

            is IOException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d("v IOException $source ${error.message}", error, TAG)
                }
            }

            else -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d("acceptRead Exception ${error.message}", error, TAG)
                }
                // Unrecognized exception types are always reported through Logger.log, even when
                // the debug line is suppressed.
                Logger.log(error, TAG, "acceptRead proxy source read Exception ${error.message}")
            }
        }
    }

    /**
     * Only HttpErrorException and kind-1 DataSourceException get an error response written to
     * writer; every other failure is just logged and the writer gets nothing.
     */
    suspend fun handleFailure(
        source: String,
        error: Exception,
        writer: ResponseWriter
    ) {
        // For example, a DataSourceException with kind 2 is only logged and the writer stays
        // untouched.
        when (error) {
            is HttpErrorException -> handleFailureSuspended(source, error, writer)
            is DataSourceException -> {
                // Only failures of kind 1 still get an error response written back
                if (error.kind == 1) {
                    handleFailureSuspended(source, error, writer)
                    // Returning here keeps a kind-1 failure from also reaching logReadFailure,
                    // since handleFailureSuspended already logs it.
                    return
                }
                logReadFailure(source, error)
            }

            else -> logReadFailure(source, error)
        }
    }

    /**
     * Every branch writes exactly one error message; when called directly it also answers
     * IOException and any other exception with 502.
     */
    suspend fun handleFailureSuspended(
        source: String,
        error: Exception,
        writer: ResponseWriter
    ) {
        // Taken before the when so the code-1004 check can use it; it is null for anything that is
        // not a DataSourceException.
        val cause = (error as? DataSourceException)?.cause
        when (error) {
            is HttpErrorException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d("http error ${error.message}", tag = TAG)
                }
                // The status comes straight from the exception, so statusCode 404 yields
                // errorMessage(404).
                ResponseWriterHelper.write(writer, HttpRequestParser.errorMessage(error.statusCode))
            }

            is DataSourceException -> {
                if (error.kind == 1) {
                    // Error code 2002 is answered with status 600, everything else with 502
                    if (error.code == 2002) {
                        ResponseWriterHelper.write(
                            writer,
                            HttpRequestParser.errorMessage(600)
                        )
                    } else {
                        ResponseWriterHelper.write(
                            writer,
                            HttpRequestParser.errorMessage(502)
                        )
                    }
                } else {
                    // Only reached when this method is called directly, because handleFailure
                    // sends only kind-1 DataSourceExceptions here.
                    ResponseWriterHelper.write(writer, HttpRequestParser.errorMessage(502))
                }
                // Logging runs after the response has been written.
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d(
                        "HttpDataSourceException $source ${error.message}",
                        error,
                        TAG
                    )
                }
                if (error.code == 1004 &&
                    cause != null
                ) {
                    Logger.log(
                        cause,
                        TAG,
                        "acceptRead proxy source read Exception ${error.message}"
                    )
                }
            }

            is IOException -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d("IOException $source ${error.message}", error, TAG)
                }
                // IOExceptions get a 502 and a gated debug line but no Logger.log report.
                ResponseWriterHelper.write(writer, HttpRequestParser.errorMessage(502))
            }

            else -> {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d("Exception ${error.message}", error, TAG)
                }
                Logger.log(error, TAG, "proxy source read Exception ${error.message}")
                ResponseWriterHelper.write(writer, HttpRequestParser.errorMessage(502))
            }
        }
    }
}
