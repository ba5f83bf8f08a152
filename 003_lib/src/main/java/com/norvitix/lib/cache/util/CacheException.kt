package com.norvitix.lib.cache.util

import java.io.IOException

/**
 * An IOException that also carries a numeric reason code. It is open so subclasses can override
 * reason.
 */
open class CacheException(open val reason: Int, override val cause: Throwable?, override val message: String): IOException(message, cause)
