package com.norvitix.lib.io

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * kind 1 marks failures before the response head reaches the client, kind 2 failures while the
 * body streams; code is one of the 2xxx/1xxx codes, or the HTTP status of an HttpCodeException.
 */
open class LibException protected constructor(
    message: String?,
    cause: Throwable?,
    val kind: Int,
    val code: Int,
) : IOException(message, cause) {

    companion object {
        private val cleartextRegex = Regex("cleartext.*not permitted.*")

        fun create(message: String, kind: Int, code: Int): LibException {
            return LibException(message, null, kind, code)
        }

        /**
         * The code comes from the cause: 2002 for a socket timeout, 2007 for a refused cleartext
         * connection, else 2001.
         */
        fun create(e: IOException, kind: Int): LibException {
            val code = when {
                e is SocketTimeoutException -> 2002
                cleartextRegex.matches(e.message.orEmpty().lowercase()) -> 2007
                else -> 2001
            }
            return LibException(e.message, e, kind, code)
        }

        fun create(message: String, cause: Throwable?, kind: Int, code: Int): LibException {
            return LibException(message, cause, kind, code)
        }
    }
}
