/*
 * An IOException that also carries an integer reason code, which is 2008 unless given, along with
 * its message and cause.
 */
package com.norvitix.lib.cache.util

import java.io.IOException

open class CacheException(open val reason: Int = 2008, override val cause: Throwable? = null, override val message: String) : IOException(message, cause)
