/*
 * An exception with a message and an optional underlying cause.
 */
package com.norvitix.lib.cache.file

class ProxyException(message: String, cause: Throwable?) : Exception(message, cause)
