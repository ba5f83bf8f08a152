/*
 * An IOException with an integer reason code that defaults to 2008, plus a message and a cause.
 */
package com.norvitix.lib.cache.source.base

import java.io.IOException

open class DataSourceException (
    open val reason: Int = 2008,
    override val message: String = "",
    override val cause: Throwable? = null
): IOException(message, cause)
