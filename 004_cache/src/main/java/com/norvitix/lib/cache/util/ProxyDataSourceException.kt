/*
 * Builds proxy errors that carry a numeric reason code and a type code for the stage that failed,
 * and passes reason, cause and message up to CacheException. The constructor is private, so every
 * instance comes from the companion's factories. fromIOException takes its reason from the
 * exception class or its message. The create overloads only forward to the three named factories.
 */
package com.norvitix.lib.cache.util

import java.io.IOException
import java.net.SocketTimeoutException

class ProxyDataSourceException : CacheException {

    override val message: String
    override val cause: Throwable?
    override val reason: Int
    /**
     * Holds a stage code such as TYPE_OPEN; ProxyErrorHandler writes an error reply to the client
     * only for TYPE_OPEN.
     */
    val type: Int

    companion object Factory {
        const val TYPE_OPEN = 1

        const val ERROR_PROXY = 2001
        const val ERROR_PROXY_SOCKET_TIMEOUT = 2002
        const val ERROR_PROXY_CLEARTEXT_NOT_PERMITTED = 2007
        const val ERROR_PROXY_READ = 1004

        /**
         * The match covers the whole lower-cased message, so the text must begin with cleartext;
         * for example "cleartext http traffic to host not permitted" matches.
         */
        private val cleartextRegex = Regex("cleartext.*not permitted.*")

        fun fromException(message: String, cause: Exception?, type: Int, reason: Int): ProxyDataSourceException {
            // The factories take type before reason, but the constructor takes reason first, so
            // the arguments are swapped here on purpose.
            return ProxyDataSourceException(message, cause, reason, type)
        }

        fun fromMessage(message: String, type: Int, reason: Int): ProxyDataSourceException {
            return ProxyDataSourceException(message, null, reason, type)
        }

        fun fromIOException(e: IOException, type: Int): ProxyDataSourceException {
            // A null message becomes an empty string, which yields ERROR_PROXY unless the
            // exception is a SocketTimeoutException.
            val message = e.message.orEmpty()
            val reason = when (e) {
                is SocketTimeoutException -> ERROR_PROXY_SOCKET_TIMEOUT
                else -> {
                    val lower = message.lowercase()
                    if (cleartextRegex.matches(lower)) {
                        ERROR_PROXY_CLEARTEXT_NOT_PERMITTED
                    } else {
                        ERROR_PROXY
                    }
                }
            }
            return ProxyDataSourceException(message, e, reason, type)
        }

        fun create(message: String, type: Int, reason: Int) = fromMessage(message, type, reason)

        fun create(e: IOException, type: Int) = fromIOException(e, type)

        fun create(message: String, cause: Exception?, type: Int, reason: Int) = fromException(message, cause, type, reason)
    }

    private constructor(
        message: String,
        cause: Throwable?,
        reason: Int,
        type: Int
    ) : super(reason, cause, message) {
        this.message = message
        this.cause = cause
        this.reason = reason
        this.type = type
    }
}
