package com.norvitix.lib.io

import com.norvitix.lib.error.HttpCodeException
import io.ktor.http.HttpStatusCode
import java.io.IOException

object ErrorReporter {

    private const val TAG = "ErrorReporter"

    /**
     * An upstream status error is answered with its status, a kind-1 LibException with 600 for a
     * timeout (2002) and 502 otherwise. Anything else happened after the response head went out,
     * so it is only logged.
     */
    suspend fun report(url: String, e: Exception, writer: ClientWriter) {
        val status = when {
            e is HttpCodeException -> e.code
            e is LibException && e.kind == 1 -> if (e.code == 2002) 600 else 502
            else -> {
                Logger.error("proxy $url failed: ${e.message}", e, TAG)
                return
            }
        }
        Logger.error("proxy $url answered $status: ${e.message}", tag = TAG)
        try {
            writer.write(errorResponse(status))
        } catch (_: IOException) {
        }
    }

    private fun errorResponse(status: Int): String {
        return "HTTP/1.1 $status ${HttpStatusCode.fromValue(status).description}\r\n" +
            "Content-Length: 0\r\nConnection: close\r\n\r\n"
    }
}
