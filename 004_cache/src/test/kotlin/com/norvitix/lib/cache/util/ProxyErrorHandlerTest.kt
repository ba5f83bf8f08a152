/*
 * Checks how ProxyErrorHandler turns failures into replies written to a ProxySink and into log
 * lines. It also checks how ProxyDataSourceException.fromIOException picks a reason. A recording
 * sink captures the written text, and a log writer added to Logger keeps only ERROR messages.
 * handleError answers only status errors and open failures, while handleErrorSuspend answers every
 * failure, with 502 where there is no status.
 */
package com.norvitix.lib.cache.util

import com.norvitix.lib.cache.file.ErrorMessages
import com.norvitix.lib.cache.proxy.http.HttpStatusException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProxyErrorHandlerTest {

    /**
     * failing makes writeString throw, as it would for a client that has gone; write is
     * unaffected.
     */
    private class RecordingSink(private val failing: Boolean = false) : ProxySink {
        val text = StringBuilder()

        override fun isReady() = true

        override suspend fun write(buffer: ByteArray, offset: Int, length: Int) {
            text.append(String(buffer, offset, length))
        }

        override suspend fun writeString(data: String) {
            if (failing) throw IOException("client gone")
            text.append(data)
        }

        override suspend fun flush() {}
    }

    private val logged = CopyOnWriteArrayList<String>()

    /**
     * The writer accepts only the ERROR level and keeps each message passed to doWrite in logged.
     */
    init {
        Logger.addSink(object : LogWriter() {
            override fun isLoggable(level: LogLevel) = level == LogLevel.ERROR

            override fun doWrite(level: LogLevel, tag: String?, throwable: Throwable?, message: String) {
                logged += message
            }

            override fun logException(throwable: Throwable, tag: String, message: String) {}
        })
    }

    /**
     * Runs answer against a fresh RecordingSink and returns all the text written to it, which is
     * empty when nothing was written.
     */
    private fun reply(answer: suspend (ProxySink) -> Unit): String = runBlocking {
        RecordingSink().also { answer(it) }.text.toString()
    }

    @Test
    fun `handleError answers status errors and open failures, and only logs the rest`() {
        assertEquals(
            "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
            reply { ProxyErrorHandler.handleError("u", HttpStatusException(404, "not found"), it) }
        )
        // A SocketTimeoutException raised at open is answered with the head for status 600.
        val timeout = ProxyDataSourceException.fromIOException(SocketTimeoutException("slow"), ProxyDataSourceException.TYPE_OPEN)
        assertEquals(ErrorMessages.messageFor(600), reply { ProxyErrorHandler.handleError("u", timeout, it) })
        assertTrue(ErrorMessages.messageFor(600).startsWith("HTTP/1.1 600 "))

        val readFailure = ProxyDataSourceException.fromMessage("read failed", 2, ProxyDataSourceException.ERROR_PROXY)
        // The failure made by fromMessage gets no reply. A plain IOException is only logged, with
        // the URL before its message, as "u reset".
        assertEquals("", reply { ProxyErrorHandler.handleError("u", readFailure, it) })
        assertEquals("", reply { ProxyErrorHandler.handleError("u", IOException("reset"), it) })
        assertTrue(logged.any { it.contains("u reset") }, logged.toString())
    }

    @Test
    fun `handleErrorSuspend always answers, 502 for failures without a status`() {
        val readFailure = ProxyDataSourceException.fromMessage("read failed", 2, ProxyDataSourceException.ERROR_PROXY)
        val bad = ErrorMessages.messageFor(502)
        // handleErrorSuspend writes the 502 head for a ProxyDataSourceException, for a plain
        // IOException and even for a non-IO exception.
        assertEquals(bad, reply { ProxyErrorHandler.handleErrorSuspend("u", readFailure, it) })
        assertEquals(bad, reply { ProxyErrorHandler.handleErrorSuspend("u", IOException("reset"), it) })
        assertEquals(bad, reply { ProxyErrorHandler.handleErrorSuspend("u", IllegalStateException("bug"), it) })
        // A client that is gone makes the write fail, and that failure is dropped.
        runBlocking { writeHeader(RecordingSink(failing = true), bad) }
    }

    @Test
    fun `IO failures map to timeout, cleartext and general proxy reasons`() {
        // Each mapped exception keeps the type it was given, 2, while its reason depends on the
        // cause.
        fun reason(e: IOException) = ProxyDataSourceException.fromIOException(e, 2).also { assertEquals(2, it.type) }.reason
        assertEquals(2002, reason(SocketTimeoutException()))
        // Only the message text sets this IOException apart from the one below, so the cleartext
        // reason follows from that exact wording.
        assertEquals(2007, reason(IOException("CLEARTEXT communication to host not permitted by network security policy")))
        assertEquals(2001, reason(IOException("connection reset")))
        // A null message falls back to the general reason, 2001, like any other IOException.
        assertEquals(2001, reason(IOException()))
    }
}
