/*
 * Runs the local proxy end to end. ProxyManager listens on a loopback port, a listener registered
 * for source id 7 serves each request by reading the upstream range itself, and a Ktor CIO client
 * fetches through the proxy. The test checks what the listener receives and that the bytes reach
 * the client unchanged. The order matters: init comes before stopProxy, and ports 55588 to 55592
 * are held first so the first start fails. The same ProxyManager state is then reused for the
 * nested-URL, missing-parameter and restart checks.
 */
package com.norvitix.lib.proxy

import com.norvitix.lib.Upstream
import com.norvitix.lib.Upstream.Companion.DATA
import com.norvitix.lib.okhttp.datasource.OkHttpDataSource
import com.norvitix.lib.okhttp.datasource.cache.upstream.DataSpec
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.readRawBytes
import io.ktor.http.encodeURLParameter
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProxyServerTest {

    @Test
    fun `a proxied request reaches its listener and the listener's reply the client`() = runBlocking {
        Upstream().use { upstream ->
            val client = HttpClient(CIO)
            // With every port taken the start fails; a later call starts the server once one is free.
            val taken = (55588..55592).mapNotNull { runCatching { ServerSocket(it, 8, InetAddress.getByName("127.0.0.1")) }.getOrNull() }
            ProxyManager.init(client, "127.0.0.1")
            // While all five ports are held, the call returns a failed Result.
            assertTrue(ProxyManager.stopProxy().isFailure)
            // Freeing the ports lets the next call bind one of them, which the regex below checks.
            taken.forEach { it.close() }
            // Copy-on-write, because the listener may add entries on another thread than the one
            // the test reads on.
            val seen = CopyOnWriteArrayList<ProxyRequest>()
            // Reads the requested range from the upstream and sends it on, as a cache processor does.
            ProxyManager.addListener(7) { _, request, response ->
                seen += request
                val body = withContext(Dispatchers.IO) {
                    val source = OkHttpDataSource.OkHttpDataSourceFactory(OkHttpClient()).createDataSource()
                    // The end is inclusive, so bytes=10-19 gives 19 - 10 + 1 = 10 bytes. An end of
                    // -1 means read to the end of the resource.
                    val length = if (request.end == -1L) -1L else request.end - request.start + 1
                    // A start of -1 (no Range) becomes 0. The Range the upstream later records
                    // comes from this position and length, because request.headers no longer holds
                    // Range.
                    source.open(DataSpec(request.url, maxOf(request.start, 0), length, httpRequestHeaders = request.headers))
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    // Copies until the source reports -1 at the end of its data.
                    while (true) {
                        val read = source.read(buffer, 0, buffer.size)
                        if (read == -1) break
                        out.write(buffer, 0, read)
                    }
                    source.close()
                    out.toByteArray()
                }
                // The listener writes the whole reply, status line and headers included.
                // Connection: close lets the client take the end of the socket as the end of the
                // body.
                response.write("HTTP/1.1 206 Partial Content\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n")
                response.write(body, 0, body.size)
            }
            val base = ProxyManager.stopProxy().getOrThrow() as String
            // The bound port must be one of the five held above.
            assertTrue(base.matches(Regex("http://127\\.0\\.0\\.1:5558[8-9]|http://127\\.0\\.0\\.1:5559[0-2]")), base)

            val upstreamUrl = upstream.url("/file")
            // The upstream URL travels URL-encoded in v, and source_id=7 routes the request to the
            // listener added above.
            val reply = client.get("$base/song.mp3?source_id=7&v=${upstreamUrl.encodeURLParameter()}") {
                header("Range", "bytes=10-19")
                header("X-Test", "yes")
            }
            assertEquals(206, reply.status.value)
            // copyOfRange has an exclusive end, so (10, 20) gives bytes 10 through 19.
            assertArrayEquals(DATA.copyOfRange(10, 20), reply.readRawBytes())
            val request = seen.last()
            assertEquals(upstreamUrl, request.url)
            assertEquals(10L to 19L, request.start to request.end)
            assertEquals("yes", request.headers["X-Test"])
            // Range is turned into start and end and is not passed on among the headers.
            assertFalse(request.headers.containsKey("Range"))
            assertEquals("GET", request.method)
            assertTrue(request.sourceUrl.startsWith("/song.mp3?source_id=7"))
            assertEquals("bytes=10-19", upstream.lastHeaders["Range"])
            assertEquals("yes", upstream.lastHeaders["X-Test"])

            // A v that is itself a proxy URL is unwrapped to the upstream URL inside it.
            val nested = "$base/x?source_id=7&v=${upstreamUrl.encodeURLParameter()}"
            // The body is read in full, so the listener has already added this request before the
            // asserts below.
            client.get("$base/song.mp3?source_id=7&v=${nested.encodeURLParameter()}").readRawBytes()
            assertEquals(upstreamUrl, seen.last().url)
            // With no Range header, both start and end stay -1.
            assertEquals(-1L to -1L, seen.last().start to seen.last().end)

            // Without v and source_id there is nothing to fetch.
            assertEquals(502, client.get("$base/song.mp3").status.value)
            assertEquals(502, client.get("$base/song.mp3?v=${upstreamUrl.encodeURLParameter()}").status.value)

            // The self-ping answers, also after a restart.
            assertEquals(true, ProxyManager.startProxy())
            ProxyManager.monitorProxy()
            assertEquals(true, ProxyManager.startProxy())
            // The client is closed inside use, so the upstream outlives every request.
            client.close()
        }
    }
}
