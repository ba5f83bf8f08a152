/*
 * Runs NoCacheProcesser against a local HTTP server and checks the raw bytes it writes to the
 * client: the status line and headers, then the body. proxy builds a processer for each call,
 * sends one request and collects everything written into a Writer, and head splits off the header
 * block. The server records the Range header of every request in ranges, so tests can check what
 * was sent upstream.
 */
package com.norvitix.lib.nocache

import com.norvitix.lib.io.CacheState
import com.norvitix.lib.io.ClientWriter
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Collections

class NoCacheProcesserTest {

    private val data = ByteArray(1000) { it.toByte() }
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private val ranges = Collections.synchronizedList(mutableListOf<String?>())

    /** Upstream on 127.0.0.1: /media.bin with Range support, anything else 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += range
            if (exchange.requestURI.path != "/media.bin") {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "audio/mpeg")
                // Only the form bytes=start-end is understood; with no Range header the whole of 0
                // to 999 is sent.
                val (start, end) = range?.removePrefix("bytes=")?.split("-")?.map { it.toInt() } ?: listOf(0, 999)
                if (range != null) {
                    exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${data.size}")
                }
                exchange.sendResponseHeaders(if (range != null) 206 else 200, (end - start + 1).toLong())
                exchange.responseBody.write(data, start, end - start + 1)
            }
            exchange.close()
        }
        start()
    }
    private val client = HttpClient(CIO)

    private class Writer : ClientWriter {
        val out = ByteArrayOutputStream()
        override val isClosed = false
        override suspend fun write(buffer: ByteArray, offset: Int, length: Int) {
            out.write(buffer, offset, length)
        }
    }

    private val running = object : CacheState {
        override val isCancelled = false
    }

    private fun proxy(path: String, start: Long, end: Long, filter: ((String) -> Boolean)? = null): ByteArray {
        // The test's filter is passed on wrapped in a new lambda, or null when the test gives
        // none.
        val processer = NoCacheProcesser(client, null, filter?.let { f -> { f(it) } }, HttpFetcher())
        val writer = Writer()
        val url = "http://127.0.0.1:${server.address.port}$path"
        runBlocking { processer.process(running, Request(url, mapOf("User-Agent" to "test"), start, end), writer) }
        return writer.out.toByteArray()
    }

    /**
     * The header text before the blank line is ASCII, so its length in characters equals its
     * length in bytes, and the body starts at that length plus 4.
     */
    private fun head(response: ByteArray) = response.decodeToString().substringBefore("\r\n\r\n")

    @AfterEach
    fun stop() {
        client.close()
        server.stop(0)
    }

    @Test
    fun streamsUpstreamRangeToClient() {
        val response = proxy("/media.bin", 100, 199)
        val head = head(response)
        assertEquals(listOf<String?>("bytes=100-199"), ranges)
        assertTrue(head.startsWith("HTTP/1.1 206 "), head)
        assertTrue(head.contains("Content-Range: bytes 100-199/1000\r\n"), head)
        assertTrue(head.contains("Content-Length: 100\r\n"), head)
        assertTrue(head.contains("Content-Type: audio/mpeg\r\n"), head)
        val body = response.copyOfRange(head.length + 4, response.size)
        assertArrayEquals(data.copyOfRange(100, 200), body)
    }

    @Test
    fun upstreamErrorsReachClient() {
        assertTrue(head(proxy("/missing", -1, -1)).startsWith("HTTP/1.1 404 "))
        // With start and end both -1, no Range header is sent upstream.
        assertEquals(listOf<String?>(null), ranges)
        // A type the filter refuses is answered 502 before any body byte.
        val refused = proxy("/media.bin", -1, -1) { it != "audio/mpeg" }
        assertTrue(head(refused).startsWith("HTTP/1.1 502 "))
        // Nothing follows the header block: the head length plus the 4 bytes of the blank line
        // make up the whole response.
        assertEquals(head(refused).length + 4, refused.size)
    }
}
