/*
 * Tests CacheDataSource over a FileCache whose content and file indexes are kept in SQLite. Reads
 * go through the builder with an upstream and a 128-byte write sink, or through cacheOnly with no
 * upstream. The upstream's ranges show which holes were fetched. Once the upstream is closed,
 * reads must come from span files.
 */
package com.norvitix.lib.cache.source

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.norvitix.lib.Upstream
import com.norvitix.lib.Upstream.Companion.DATA
import com.norvitix.lib.cache.impl.ContentMetadata
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.cache.source.base.FileDataSource
import com.norvitix.lib.cache.source.sqlite.ConnectionProvider
import com.norvitix.lib.kmp.file.createFile
import com.norvitix.lib.okhttp.OkHttpDataSource
import com.norvitix.lib.readToEnd
import java.nio.file.Path
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CacheDataSourceTest {

    /**
     * JUnit creates a new instance for each test, so each test has its own upstream and an empty
     * ranges list.
     */
    private val upstream = Upstream()
    private val url = upstream.url("/file")

    /**
     * Each call opens its own connection to the same index.db.
     */
    private fun provider(dir: Path) = object : ConnectionProvider {
        val db = BundledSQLiteDriver().open(dir.resolve("index.db").toString())
        override fun getConnection() = db
    }

    /**
     * Fragment size 128 splits what is written into 128-byte spans; the SizeQuota test relies on
     * that.
     */
    private fun builder(cache: Cache) = CacheDataSource.Builder().setCache(cache)
        .setCacheReadDataSourceFactory(FileDataSource.FileDataSourceFactory())
        .setUpstreamDataSourceFactory(OkHttpDataSource.Builder(OkHttpClient()))
        .setCacheWriteDataSinkFactory(CacheDataSink.CacheDataSinkBuilder().setCache(cache).setFragmentSize(128))

    /**
     * No upstream factory is set, so these reads are served from cached spans only.
     */
    private fun cacheOnly(cache: Cache) =
        CacheDataSource.Builder().setCache(cache).setCacheReadDataSourceFactory(FileDataSource.FileDataSourceFactory())

    /**
     * A length of -1 reads to the end of the data.
     */
    private fun CacheDataSource.Builder.read(position: Long, length: Long): ByteArray {
        val source = build()
        source.open(DataSpec.Builder().setUri(url).setPosition(position).setLength(length).build())
        return source.readToEnd().also { source.close() }
    }

    @Test
    fun `holes are read upstream into spans, cached spans from their files`(@TempDir dir: Path) {
        val provider = provider(dir)
        val cache = FileCache(createFile(dir.resolve("spans").toString()), SizeQuota(1L shl 20), DatabaseContentIndex(provider), DatabaseFileIndex(provider))
        assertArrayEquals(DATA.copyOfRange(100, 300), builder(cache).read(100, 200))
        assertArrayEquals(DATA, builder(cache).read(0, -1))
        // The second read fetched only the holes around the cached 100-299: 0-99 and 300 to the
        // end.
        assertEquals(listOf("bytes=100-299", "bytes=0-99", "bytes=300-"), upstream.ranges)
        // All 1000 bytes are stored.
        assertEquals(1000L, cache.getCachedBytes(url, 0, Long.MAX_VALUE))
        assertEquals("audio/mpeg", cache.getContentMimeType(url))
        upstream.close()

        assertArrayEquals(DATA, cacheOnly(cache).read(0, -1))
        // A length past the end opens only what is left from the position.
        val tail = cacheOnly(cache).build()
        assertEquals(100L, tail.open(DataSpec.Builder().setUri(url).setPosition(900).setLength(500).build()))
        tail.close()
        // Both indexes are in SQLite under the cache's uid.
        val uid = dir.resolve("spans").toFile().list()!!.first { it.endsWith(".uid") }.substringBefore('.').toLong(16)
        // The uid is the hex name of the .uid file in the cache folder; opening fresh indexes
        // under it reads back what the cache stored.
        assertEquals(1000L, ContentMetadata.lengthOf(DatabaseContentIndex(provider).apply { initialize(uid) }.getMetadata(url)))
        assertEquals(1000L, DatabaseFileIndex(provider).apply { initialize(uid) }.load().values.sumOf { it.length() })
    }

    @Test
    fun `SizeQuota drops the least recently used spans to stay within its bytes`(@TempDir dir: Path) {
        val provider = provider(dir)
        // A 300-byte quota holds at most two 128-byte spans, so most of the 1000 bytes must be
        // evicted while reading.
        val cache = FileCache(createFile(dir.resolve("spans").toString()), SizeQuota(300), DatabaseContentIndex(provider), DatabaseFileIndex(provider))
        assertArrayEquals(DATA, builder(cache).read(0, -1))
        // Some spans stay, and never more than 300 bytes.
        assertTrue(cache.getUsedSpace() in 1..300, "${cache.getUsedSpace()}")
        upstream.close()
        // 128-byte spans: the last two ([768, 896) and [896, 1000)) are what fits.
        assertArrayEquals(DATA.copyOfRange(768, 1000), cacheOnly(cache).read(768, 232))
    }
}
