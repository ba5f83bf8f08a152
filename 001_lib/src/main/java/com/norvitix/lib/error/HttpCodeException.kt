package com.norvitix.lib.error

import com.norvitix.lib.io.LibException

/**
 * A non-2xx upstream status, kept in code.
 */
class HttpCodeException(code: Int, message: String) : LibException(message, null, 1, code)
