/*
 * Drives ProxyManager end to end with a real ktor CIO client. The server fails to start while
 * ports 55588 to 55592 are held, and a later call starts it once they are free. A ProxyBase
 * subclass registers a provider that echoes back the Range it is given. The test checks the URL
 * that buildUrl makes, and the method, range and headers the provider receives for GET and HEAD.
 * It also checks how resolveRequest separates cached URLs from the rest.
 */
package com.norvitix.lib.cache.file

import com.norvitix.lib.cache.util.ProxySink
import com.norvitix.lib.cache.util.ProxySource
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProxyFrontTest {

    /** Answers each request with its range as text; URLs ending in /cached count as cached. */
    private class RangeProvider : ProxyProvider {
        /**
         * The server's handler appends to seen while the test reads it, and CopyOnWriteArrayList
         * allows both without locking.
         */
        val seen = CopyOnWriteArrayList<FileStorage>()
        var observer: ProxyObserver? = null

        override fun isCached(url: String) = url.endsWith("/cached")

        override fun resolve(url: String, timeout: Int, headers: Map<*, *>, httpClient: HttpClient): ProxyResponse? = null

        override fun attach(observer: ProxyObserver) {
            this.observer = observer
        }

        override fun toLocalUrl(url: String) = url

        override suspend fun process(source: ProxySource, request: FileStorage, outSink: ProxySink): Any? {
            seen += request
            // The body echoes position and length as received. So bytes=10-19 gives "range 10-19",
            // and a request without Range gives "range -1--1".
            val body = "range ${request.position}-${request.length}".toByteArray()
            outSink.writeString("HTTP/1.1 206 Partial Content\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n")
            // A HEAD reply keeps the head, Content-Length included, but sends no body.
            if (!request.isHeadRequest) outSink.write(body, 0, body.size)
            return null
        }
    }

    /**
     * Constructing a ProxyBase attaches it to the provider as its observer, which the assertSame
     * below checks.
     */
    private class RangeCache(provider: ProxyProvider) : ProxyBase(provider)

    @Test
    fun `a GET of buildUrl reaches the registered provider with method, range and headers`() = runBlocking {
        /**
         * Before any start, fetchSource throws IllegalStateException instead of returning a failed
         * Result.
         */
        assertTrue(runCatching { ProxyManager.fetchSource() }.exceptionOrNull() is IllegalStateException)

        val client = HttpClient(CIO)
        // With every port taken the start fails; a later call starts the server once one is free.
        val taken = (55588..55592).mapNotNull { runCatching { ServerSocket(it, 8, InetAddress.getByName("127.0.0.1")) }.getOrNull() }
        ProxyManager.start(client, "127.0.0.1")
        /**
         * After the start that found no free port, fetchSource returns a failure instead of
         * throwing.
         */
        assertTrue(ProxyManager.fetchSource().isFailure)
        taken.forEach { it.close() }
        val provider = RangeProvider()
        val cache = RangeCache(provider)
        assertSame(cache, provider.observer)

        val url = cache.buildUrl("http://upstream.test/a b.mp3", "/song.mp3").getOrThrow()
        /**
         * The port is one of 55588 to 55592. source_id is the registered id, and v carries the
         * upstream URL percent-encoded, with the space as %20.
         */
        assertTrue(url.matches(Regex("http://127\\.0\\.0\\.1:555(8[89]|9[0-2])/song\\.mp3\\?source_id=\\d+&v=http%3A%2F%2Fupstream\\.test%2Fa%20b\\.mp3")), url)

        val reply = client.get(url) {
            header("Range", "bytes=10-19")
            header("X-Test", "yes")
        }
        assertEquals(206, reply.status.value)
        assertEquals("range 10-19", reply.bodyAsText())
        val request = provider.seen.last()
        /**
         * The provider gets the decoded upstream URL, space included, not the proxy URL.
         */
        assertEquals("http://upstream.test/a b.mp3", request.uri)
        assertEquals("yes", request.headers["X-Test"])
        assertFalse(request.isHeadRequest)

        assertEquals(206, client.head(url).status.value)
        assertTrue(provider.seen.last().isHeadRequest)
        /**
         * Without a Range header, both position and length stay -1.
         */
        assertEquals(-1L to -1L, provider.seen.last().position to provider.seen.last().length)

        // A cached URL is answered locally; any other goes to the provider.
        assertTrue(cache.resolveRequest("http://upstream.test/cached", 1000, emptyMap<String, String>(), client) is LocalResponse)
        /**
         * For an uncached URL the provider's own resolve result is passed through, and that result
         * is null here.
         */
        assertNull(cache.resolveRequest("http://upstream.test/other", 1000, emptyMap<String, String>(), client))
        assertEquals(true, ProxyManager.stopProxy())
        client.close()
    }
}
