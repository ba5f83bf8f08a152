/*
 * Runs OkHttpDataSource against a local Upstream server whose ranges list holds the Range headers
 * it received. One Upstream and one OkHttpClient are shared by both tests. The first test opens a
 * range and checks the bytes, the header sent, and the reported length, type and URI. The second
 * checks an empty read at the end, failures by status and by content type, and a request swapped
 * in through the cache lookup.
 */
package com.norvitix.lib.okhttp

import com.norvitix.lib.Upstream
import com.norvitix.lib.Upstream.Companion.DATA
import com.norvitix.lib.readToEnd
import com.norvitix.lib.cache.core.CacheLookup
import com.norvitix.lib.cache.file.ProxyRequest
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.cache.util.HttpDataSourceException
import com.norvitix.lib.media.cache.exception.HttpResponseException
import okhttp3.OkHttpClient
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OkHttpDataSourceTest {

    private val upstream = Upstream()
    private val client = OkHttpClient()

    @AfterAll
    fun stop() = upstream.close()

    /**
     * A length of -1 leaves the end of the range open.
     */
    private fun spec(path: String, position: Long = 0, length: Long = -1) =
        DataSpec.Builder().setUri(upstream.url(path)).setPosition(position).setLength(length).build()

    @Test
    fun `reads a range of an upstream URL`() {
        val source = OkHttpDataSource.Builder(client).createDataSource() as OkHttpDataSource
        // Position 100 and length 200 give the inclusive range 100-299 checked below, and open
        // returns the 200 bytes there are to read.
        assertEquals(200L, source.open(spec("/file", 100, 200)))
        assertArrayEquals(DATA.copyOfRange(100, 300), source.readToEnd())
        assertEquals(listOf("bytes=100-299"), upstream.ranges)
        // getLength reports the whole resource size, 1000, not the 200 bytes that were opened.
        assertEquals(1000L, source.getLength())
        assertEquals("audio/mpeg", source.getContentType())
        assertEquals(upstream.url("/file"), source.getUri())
        source.close()
    }

    @Test
    fun `416 at the end is empty, other failures throw, a substituted request is sent`() {
        val factory = OkHttpDataSource.Builder(client)
        val atEnd = factory.createDataSource()
        // Position 1000 is the resource size, so the upstream answers 416; open then reports zero
        // bytes and the first read returns -1.
        assertEquals(0L, atEnd.open(spec("/file", 1000)))
        assertEquals(-1, atEnd.read(ByteArray(10), 0, 10))
        atEnd.close()

        assertEquals(404, assertThrows<HttpResponseException> { factory.createDataSource().open(spec("/missing")) }.responseCode)

        val rejected = OkHttpDataSource.Builder(client).setContentTypePredicate { it.startsWith("video/") }.createDataSource()
        // The predicate refuses the upstream's audio/mpeg, and open throws with reason 2003.
        assertEquals(2003, assertThrows<HttpDataSourceException> { rejected.open(spec("/file")) }.reason)

        // The lookup ignores its arguments and returns a request for /file with its own Range. The
        // bytes therefore come from /file, bytes=990- yields the last 10 bytes, and getUri reports
        // the substituted URL.
        val substituted = OkHttpDataSource.Builder(client).setCacheLookup(CacheLookup { _, _, _ ->
            ProxyRequest(upstream.url("/file"), emptyMap<String, String>(), "GET", null) to "bytes=990-"
        }).createDataSource()
        assertEquals(10L, substituted.open(spec("/elsewhere")))
        assertArrayEquals(DATA.copyOfRange(990, 1000), substituted.readToEnd())
        assertEquals(upstream.url("/file"), substituted.getUri())
        substituted.close()
    }
}
