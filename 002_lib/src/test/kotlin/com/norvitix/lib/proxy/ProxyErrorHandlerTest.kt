/*
 * Tests how ProxyErrorHandler turns a failure into the reply sent to the client, using a
 * ResponseWriter that records every write. handleFailure writes a status line for HTTP errors and
 * for DataSourceException created with 1. For other failures it writes nothing.
 * handleFailureSuspended also answers those other failures, with 502.
 */
package com.norvitix.lib.proxy

import com.norvitix.lib.proxy.error.DataSourceException
import com.norvitix.lib.proxy.error.ProxyErrorHandler
import com.norvitix.lib.proxy.error.ResponseWriter
import com.norvitix.lib.proxy.http.exception.HttpErrorException
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProxyErrorHandlerTest {

    /**
     * Joins text and byte writes into one string, so the first line of written is the status line.
     * Byte writes are decoded with the platform default charset.
     */
    private class Recorder : ResponseWriter {
        val written = StringBuilder()
        override suspend fun write(text: String) {
            written.append(text)
        }
        override suspend fun write(bytes: ByteArray, offset: Int, length: Int) {
            written.append(String(bytes, offset, length))
        }
        override suspend fun flush() {}
    }

    /** The status line handleFailure (or with suspended, handleFailureSuspended) writes, "" for none. */
    private fun reply(error: Exception, suspended: Boolean = false): String = runBlocking {
        val recorder = Recorder()
        if (suspended) {
            ProxyErrorHandler.handleFailureSuspended("http://upstream/a", error, recorder)
        } else {
            ProxyErrorHandler.handleFailure("http://upstream/a", error, recorder)
        }
        // An empty recording still yields one empty line, so first() returns "" rather than
        // throwing when nothing was written.
        recorder.written.lines().first()
    }

    @Test
    fun `each failure maps to its status`() {
        assertEquals("HTTP/1.1 404 Not Found", reply(HttpErrorException(404, "code error 404")))
        // A socket timeout created with 1 gets code 2002, which the handler answers with the
        // non-standard status 600.
        val timeout = DataSourceException.create(SocketTimeoutException("read timed out"), 1)
        assertEquals(2002, timeout.code)
        assertEquals("HTTP/1.1 600 Socket Timeout", reply(timeout))
        assertEquals("HTTP/1.1 502 Bad Gateway", reply(DataSourceException.create(IOException("reset"), 1)))
        // An IOException whose message says cleartext traffic is not permitted gets its own code,
        // 2007.
        assertEquals(2007, DataSourceException.create(IOException("Cleartext HTTP traffic to x not permitted"), 1).code)

        // Read failures (kind 2) and other errors are only logged...
        assertEquals("", reply(DataSourceException.create(IOException("reset"), 2)))
        // An unwrapped IOException is handled like any other unknown error.
        assertEquals("", reply(IOException("reset")))
        assertEquals("", reply(IllegalStateException("bug")))
        // ...unless the reply must be sent, then they are 502.
        assertEquals("HTTP/1.1 502 Bad Gateway", reply(DataSourceException.create(IOException("reset"), 2), true))
        assertEquals("HTTP/1.1 502 Bad Gateway", reply(IOException("reset"), true))
        assertEquals("HTTP/1.1 502 Bad Gateway", reply(IllegalStateException("bug"), true))
    }
}
