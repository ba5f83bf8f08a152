package com.norvitix.lib.proxy.http.exception

import java.io.IOException

/**
 * An HTTP status that is not a success; the proxy answers its client with the same status.
 */
class HttpErrorException(val statusCode: Int, message: String) : IOException(message)
