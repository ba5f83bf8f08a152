/*
 * Runs OkHttpDataSource against the local Upstream server. It covers a ranged read, a full
 * response to a positioned request, a 416 at the content end, HTTP and URL errors, and a content
 * type that is resolved and then refused. One server serves every test; PER_CLASS lets the
 * AfterAll method close it without being static.
 */
package com.norvitix.lib.okhttp

import com.norvitix.lib.Upstream
import com.norvitix.lib.Upstream.Companion.DATA
import com.norvitix.lib.okhttp.datasource.OkHttpDataSource
import com.norvitix.lib.okhttp.datasource.cache.upstream.DataSource
import com.norvitix.lib.okhttp.datasource.cache.upstream.DataSpec
import com.norvitix.lib.okhttp.datasource.cache.upstream.HttpDataSource
import com.norvitix.lib.proxy.error.DataSourceException
import com.norvitix.lib.proxy.http.exception.HttpErrorException
import java.io.ByteArrayOutputStream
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
    private val factory = OkHttpDataSource.OkHttpDataSourceFactory(OkHttpClient())

    @AfterAll
    fun stop() = upstream.close()

    /**
     * Reads in 300-byte chunks until -1; for example, 900 bytes take three reads and then the
     * final -1.
     */
    private fun DataSource.readAll(): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(300)
        while (true) {
            val read = read(buffer, 0, buffer.size)
            if (read == -1) return out.toByteArray()
            out.write(buffer, 0, read)
        }
    }

    @Test
    fun `reads a range of an upstream file`() {
        val source = factory.createDataSource() as HttpDataSource
        // Position 10 with length 20 gives Range bytes=10-29 and 20 bytes to read.
        assertEquals(20L, source.open(DataSpec(upstream.url("/file"), 10, 20)))
        assertArrayEquals(DATA.copyOfRange(10, 30), source.readAll())
        assertEquals("bytes=10-29", upstream.lastHeaders["Range"])
        // Identity encoding is requested, so the bytes that come back are the raw content.
        assertEquals("identity", upstream.lastHeaders["Accept-Encoding"])
        // getLength gives the total of 1000 from Content-Range, not the 20 bytes that were opened.
        assertEquals(1000L, source.getLength())
        assertEquals("audio/mpeg", source.getContentType())
        assertEquals(upstream.url("/file"), source.getUri())
        source.close()
    }

    @Test
    fun `a 200 to a positioned request skips the leading bytes`() {
        val source = factory.createDataSource()
        // /full ignores Range and returns all 1000 bytes with 200, so the source skips the first
        // 100 itself and reports 900.
        assertEquals(900L, source.open(DataSpec(upstream.url("/full"), 100)))
        assertArrayEquals(DATA.copyOfRange(100, 1000), source.readAll())
        source.close()
    }

    @Test
    fun `416 at the content end is an empty read, other errors throw`() {
        val source = factory.createDataSource()
        // Position 1000 equals the content size, so the 416 counts as an empty range: length 0,
        // then -1 at once.
        assertEquals(0L, source.open(DataSpec(upstream.url("/file"), 1000)))
        assertEquals(-1, source.read(ByteArray(10), 0, 10))
        source.close()

        val notFound = assertThrows<HttpErrorException> { factory.createDataSource().open(DataSpec(upstream.url("/missing"))) }
        assertEquals(404, notFound.statusCode)
        // The same 416 for position 2000, past the 1000-byte total, is thrown as an error carrying
        // the status.
        val pastEnd = assertThrows<HttpErrorException> { factory.createDataSource().open(DataSpec(upstream.url("/file"), 2000)) }
        assertEquals(416, pastEnd.statusCode)
        val malformed = assertThrows<DataSourceException> { factory.createDataSource().open(DataSpec("not a url")) }
        assertEquals(1004, malformed.code)
    }

    @Test
    fun `the content type is resolved, then filtered`() {
        // The resolver turns audio/mpeg into audio, which the predicate refuses with code 2003,
        // showing that the predicate sees the resolved type.
        val source = OkHttpDataSource.OkHttpDataSourceFactory(OkHttpClient())
            .setContentTypeResolver { type, _ -> type.substringBefore('/') }
            .setContentTypePredicate { it == "video" }
            .createDataSource()
        val refused = assertThrows<DataSourceException> { source.open(DataSpec(upstream.url("/file"))) }
        assertEquals(2003, refused.code)
    }
}
