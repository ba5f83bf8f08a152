/*
 * Runs DiskCache end to end behind the local proxy. Each test builds a fresh cache in a temp
 * folder, turns an upstream URL into a proxy URL with buildUrl, and fetches that with the shared
 * client or a raw socket. Upstream.ranges shows which requests reached the network. Closing the
 * upstream before later fetches shows they are served from disk. Caching is checked by polling
 * isCached and the count of .span files, because the tests wait for it rather than expect it the
 * moment a reply ends.
 */
package com.norvitix.lib.cache.core

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.norvitix.lib.Upstream
import com.norvitix.lib.Upstream.Companion.BIG
import com.norvitix.lib.Upstream.Companion.DATA
import com.norvitix.lib.cache.file.ProxyManager
import com.norvitix.lib.cache.file.UrlRewriter
import com.norvitix.lib.cache.source.sqlite.ConnectionProvider
import com.norvitix.lib.cache.util.CancelToken
import com.norvitix.lib.cache.util.OneCacheUtil
import com.norvitix.lib.okhttp.OkHttpDataSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.Url
import java.net.Socket
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * DiskCache registered on the local proxy (127.0.0.1:55588-55592) over a test upstream.
 */
class DiskCacheTest {

    /**
     * Both the SQLite index and the cache files live under the temp dir, so each test starts
     * empty. The limit is 64 shl 20 = 67,108,864 bytes. The UrlRewriter returns its input, so keys
     * stay the upstream URL that isCached is given.
     */
    private fun newCache(dir: Path): DiskCache {
        val db = BundledSQLiteDriver().open(dir.resolve("index.db").toString())
        return DiskCache.Builder()
            .setDirectory(dir.resolve("files").toString())
            .setJournalDir(dir.resolve("spans").toString())
            .setMaxSize(64L shl 20)
            .setTimer(object : UrlRewriter {
                override fun transform(urlString: String) = urlString
            })
            .setKeyMapper(OkHttpDataSource.Builder(OkHttpClient()))
            .setEvictionPolicy(object : ConnectionProvider {
                override fun getConnection() = db
            })
            .setVerifier(object : CancelToken {})
            .build()
    }

    /**
     * Counts .span files anywhere under spans. Zero once isCached is true means the spans were
     * moved into one file, as the test names state.
     */
    private fun spanFiles(dir: Path) = dir.resolve("spans").toFile().walk().count { it.name.endsWith(".span") }

    /**
     * Polls every 50 ms. After 20 s withTimeout throws, which fails the test instead of hanging
     * it.
     */
    private suspend fun waitUntil(check: () -> Boolean) = withTimeout(20_000) {
        while (!check()) delay(50)
    }

    /** Sends a GET over a plain socket and reads the reply until it has readBytes or the server closes. */
    private fun rawGet(url: String, readBytes: Int = Int.MAX_VALUE): ByteArray {
        // A raw socket lets a test see the exact bytes of a cut-short reply, or hang up after
        // readBytes. readNBytes returns early only when the server closes, and soTimeout turns a
        // stall into an exception.
        val target = Url(url)
        Socket(target.host, target.port).use { socket ->
            socket.soTimeout = 20_000
            socket.getOutputStream().write("GET ${target.encodedPathAndQuery} HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            return socket.getInputStream().readNBytes(readBytes)
        }
    }

    @Test
    fun `a URL is read upstream once, then served from its one file with the upstream stopped`(@TempDir dir: Path) = runBlocking {
        val upstream = Upstream()
        val cache = newCache(dir)
        val source = upstream.url("/file")
        // buildUrl returns a Result, so getOrThrow fails the test at once if no proxy URL can be
        // made.
        val url = cache.buildUrl(source, "/song.mp3").getOrThrow()

        val first = client.get(url)
        assertEquals(200, first.status.value)
        assertEquals("1000", first.headers["Content-Length"])
        assertEquals("audio/mpeg", first.headers["Content-Type"])
        assertArrayEquals(DATA, first.bodyAsBytes())
        waitUntil { cache.isCached(source) && spanFiles(dir) == 0 }
        // From here the upstream is gone, so every reply below must come from the cache file.
        upstream.close()

        assertArrayEquals(DATA, client.get(url).bodyAsBytes())
        val ranged = client.get(url) { header("Range", "bytes=100-299") }
        // The range 100-299 is 200 bytes, so it matches DATA from 100 up to (not including) 300.
        assertEquals(206, ranged.status.value)
        assertEquals("bytes 100-299/1000", ranged.headers["Content-Range"])
        assertArrayEquals(DATA.copyOfRange(100, 300), ranged.bodyAsBytes())
        val head = client.head(url)
        assertEquals("1000", head.headers["Content-Length"])
        // HEAD reports the cached length but sends no body.
        assertEquals(0, head.bodyAsBytes().size)
        // The only upstream request was the first plain GET: the later full, ranged and HEAD
        // requests never reached it.
        assertEquals(listOf("-"), upstream.ranges)
    }

    @Test
    fun `ranges are cached as spans, and a complete span set is moved into one file`(@TempDir dir: Path) = runBlocking {
        val upstream = Upstream()
        val cache = newCache(dir)
        val source = upstream.url("/file")
        val url = cache.buildUrl(source, "/song.mp3").getOrThrow()

        // Header names are read in any case.
        val head = client.get(url) { header("range", "bytes=0-499") }
        // A partial request is answered with 206 and the upstream's own Content-Range.
        assertEquals(206, head.status.value)
        assertEquals("bytes 0-499/1000", head.headers["Content-Range"])
        assertArrayEquals(DATA.copyOfRange(0, 500), head.bodyAsBytes())
        // With only half the bytes stored, the URL does not count as cached.
        assertFalse(cache.isCached(source))
        val tail = client.get(url) { header("Range", "bytes=500-") }
        assertEquals("bytes 500-999/1000", tail.headers["Content-Range"])
        assertArrayEquals(DATA.copyOfRange(500, 1000), tail.bodyAsBytes())
        // The second half completes the span set, which is then merged into one file.
        waitUntil { cache.isCached(source) && spanFiles(dir) == 0 }
        upstream.close()

        assertArrayEquals(DATA, client.get(url).bodyAsBytes())
        // Each client range went upstream unchanged, once.
        assertEquals(listOf("bytes=0-499", "bytes=500-"), upstream.ranges)
    }

    @Test
    fun `a preload through the proxy caches the first bytes`(@TempDir dir: Path) = runBlocking {
        val upstream = Upstream()
        val cache = newCache(dir)
        val url = cache.buildUrl(upstream.url("/file"), "/song.mp3").getOrThrow()

        // The upstream is closed before the ranged read, so bytes 0-299 being served shows the
        // preload stored them.
        val preload = cache.resolveRequest(url, 300, emptyMap<String, String>(), client)!!
        assertTrue(preload.fetch())
        upstream.close()

        val reply = client.get(url) { header("Range", "bytes=0-299") }
        assertEquals("bytes 0-299/1000", reply.headers["Content-Range"])
        assertArrayEquals(DATA.copyOfRange(0, 300), reply.bodyAsBytes())
    }

    @Test
    fun `an upstream status before the head is passed on, a failure after it ends the reply short`(@TempDir dir: Path) = runBlocking {
        val upstream = Upstream()
        val cache = newCache(dir)

        // The upstream's 404 comes before any head is sent, so the client receives it as the
        // status.
        val missing = client.get(cache.buildUrl(upstream.url("/missing"), "/a").getOrThrow())
        assertEquals(404, missing.status.value)

        val broken = upstream.brokenUrl
        // ISO-8859-1 maps each byte to one char, so string lengths below are byte counts.
        val reply = rawGet(cache.buildUrl(broken, "/a").getOrThrow()).toString(Charsets.ISO_8859_1)
        // The 200 head and the promised 1000 bytes were already sent when the upstream broke, so
        // the client sees them unchanged.
        assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n"), reply)
        // Only the 500 bytes the upstream delivered follow the head before the connection closes.
        assertEquals(500, reply.substringAfter("\r\n\r\n").length)
        // An incomplete body must not be left marked as cached.
        assertFalse(cache.isCached(broken))
        upstream.close()
    }

    @Test
    fun `a client that leaves early frees its request, and the next one is served whole`(@TempDir dir: Path) = runBlocking {
        val upstream = Upstream()
        val cache = newCache(dir)
        val source = upstream.url("/big")
        val url = cache.buildUrl(source, "/big.mp3").getOrThrow()

        // Takes 100,000 of the 16,777,216 bytes, then the socket is closed mid-body.
        assertTrue(rawGet(url, 100_000).toString(Charsets.ISO_8859_1).startsWith("HTTP/1.1 200 OK"))
        // The source counts as in use until the proxy lets go of the abandoned request; the next
        // fetch waits for that.
        waitUntil { !OneCacheUtil.isInUse(source) }

        // The second client gets all 16 MiB intact, not a reply left over from the abandoned one.
        assertArrayEquals(BIG, client.get(url).bodyAsBytes())
        waitUntil { cache.isCached(source) && spanFiles(dir) == 0 }
        upstream.close()
    }

    companion object {
        /**
         * One client and one proxy start serve every test in the class, since the proxy is started
         * when the companion is first used.
         */
        private val client = HttpClient(CIO).also { ProxyManager.start(it, "127.0.0.1") }
    }
}
