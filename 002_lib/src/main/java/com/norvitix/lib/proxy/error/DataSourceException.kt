package com.norvitix.lib.proxy.error

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * A failure of a data source. kind 1 is a failure while opening, 2 while reading; code tells the
 * cause (2001 proxy, 2002 socket timeout, 2003 content type refused, 2007 cleartext not
 * permitted, 2008 position out of range, 1004 malformed URL, 2000 I/O).
 */
class DataSourceException(
    message: String?,
    cause: Throwable?,
    val kind: Int,
    val code: Int,
) : IOException(message, cause) {

    companion object {
        private val cleartext = Regex("cleartext.*not permitted.*")

        fun create(message: String, kind: Int, code: Int) = DataSourceException(message, null, kind, code)

        fun create(message: String, cause: Throwable?, kind: Int, code: Int) =
            DataSourceException(message, cause, kind, code)

        fun create(e: IOException, kind: Int): DataSourceException {
            val code = when {
                e is SocketTimeoutException -> 2002
                cleartext.matches(e.message.orEmpty().lowercase()) -> 2007
                else -> 2001
            }
            return DataSourceException(e.message, e, kind, code)
        }
    }
}
