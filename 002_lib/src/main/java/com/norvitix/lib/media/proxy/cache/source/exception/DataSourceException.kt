package com.norvitix.lib.media.proxy.cache.source.exception

import java.io.IOException

/**
 * code 2000 is an I/O failure, 2008 a position past the end.
 */
class DataSourceException(val code: Int, message: String, cause: Throwable?) : IOException(message, cause)
