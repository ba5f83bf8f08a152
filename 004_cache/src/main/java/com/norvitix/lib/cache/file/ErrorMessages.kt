package com.norvitix.lib.cache.file

import com.norvitix.lib.proxy.HttpRequestParser

object ErrorMessages {
    /**
     * The whole error reply head for the status: status line, Content-Length: 0, Connection: close
     * and the blank line. 600 marks a socket timeout.
     */
    fun messageFor(code: Int): String = HttpRequestParser.errorResponse(code)
}
