/*
 * Exercises SimpleCache on a temporary folder. The test writes spans through the lock, file,
 * commit and release sequence, finds the hole between two spans and counts cached bytes. It checks
 * that the commit listener fires once the key is complete. A second cache opened on a copy of the
 * folder must find the same spans and metadata. Removing the key's spans frees the space and
 * deletes their files.
 */
package com.norvitix.lib.cache

import com.norvitix.lib.kmp.file.createFile
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SimpleCacheTest {

    /** Keeps no state; asks for touch times so reads rename span files. */
    private val evictor = object : CacheEvictor {
        override fun requiresEvictionAccessTime() = true
        override fun onStartFile(cache: Cache, key: String, length: Long) {}
        override fun onSpanAdded(cache: Cache, span: CacheSpan) {}
        override fun onSpanRemoved(cache: Cache, span: CacheSpan) {}
        override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {}
    }

    /**
     * Each cache gets its own ContentIndex over the same folder, and the last argument is passed
     * as null.
     */
    private fun open(dir: File) = createFile(dir.path).let { SimpleCache(it, evictor, ContentIndex(it), null) }

    /**
     * The steps run in a fixed order: lock the range with startReadWrite, create a file with
     * startFile, write it, commit it with its length, then release the lock. The range must not be
     * cached yet.
     */
    private fun write(cache: Cache, key: String, position: Long, bytes: ByteArray) {
        val hole = cache.startReadWrite(key, position, bytes.size.toLong())
        assertFalse(hole.isCached())
        // A second writer of the locked range is told to wait.
        assertNull(cache.startReadWriteNonBlocking(key, position, bytes.size.toLong()))
        val file = cache.startFile(key, position, bytes.size.toLong())
        File(file.getAbsolutePath()).writeBytes(bytes)
        cache.commitFile(file, bytes.size.toLong())
        cache.releaseHoleSpan(hole, "test")
    }

    @Test
    fun `spans are written, found, kept on disk and removed`(@TempDir tmp: Path) {
        val cache = open(tmp.resolve("a").toFile())
        val committed = ArrayList<String>()
        // Collects the keys passed to the listener; after the first 4 of 10 bytes it stays empty,
        // and after all 10 it holds song once.
        cache.addListener { committed += it }
        // Metadata is set before any span exists; it is read back later, including from the
        // reopened copy.
        cache.applyContentMetadata(
            "song",
            ContentMetadataMutations()
                .set(ContentMetadata.KEY_CONTENT_LENGTH, 10L)
                .set(ContentMetadata.KEY_TOTAL_LENGTH, 10L)
                .set(ContentMetadata.KEY_CONTENT_TYPE, "audio/flac"),
        )

        write(cache, "song", 0, ByteArray(4) { 1 })
        assertEquals(emptyList<String>(), committed)
        // The hole after the cached span ends where the next cached span starts.
        write(cache, "song", 6, ByteArray(4) { 3 })
        // Length -1 asks for everything from 4; with spans at 0 to 3 and 6 to 9, the hole found is
        // 4 long 2.
        val gap = cache.startReadWrite("song", 4, -1)
        assertEquals(4L to 2L, gap.position() to gap.length())
        cache.releaseHoleSpan(gap, "test")
        // Filling 4 to 5 makes 0 to 9 complete, which fires the listener.
        write(cache, "song", 4, ByteArray(2) { 2 })
        assertEquals(listOf("song"), committed)

        // Asking for byte 5 returns the whole cached span that contains it, 4 to 5.
        val span = cache.startReadWrite("song", 5, 1)
        assertTrue(span.isCached())
        assertEquals(4L to 2L, span.position() to span.length())
        assertEquals(10L, cache.getCachedBytes("song", 0, Long.MAX_VALUE))
        // A sub-range counts from its position; past the cached end it stops there.
        assertEquals(listOf(3L, 2L), listOf(cache.getCachedBytes("song", 5, 3), cache.getCachedBytes("song", 8, 100)))
        // A key with no content has nothing cached.
        assertEquals(0L, cache.getCachedBytes("none", 5, 3))
        // Used space is the sum of the span lengths, 4 + 2 + 4.
        assertEquals(10L, cache.getUsedSpace())
        assertEquals(10L, cache.getContentLength("song"))
        assertEquals("audio/flac", cache.getContentType("song"))

        // Another cache on a copy of the folder finds the spans and the metadata.
        val copy = tmp.resolve("b").toFile()
        tmp.resolve("a").toFile().copyRecursively(copy)
        val reopened = open(copy)
        assertEquals(10L, reopened.getCachedBytes("song", 0, Long.MAX_VALUE))
        assertEquals("audio/flac", reopened.getContentType("song"))
        val reread = reopened.startReadWrite("song", 6, 4)
        assertTrue(reread.isCached())
        // The span at 6 was written with bytes of 3, so the reopened cache maps it to the right
        // file.
        assertEquals(3, File(reread.file()!!.getAbsolutePath()).readBytes()[0].toInt())

        // After removal, used space is 0, the file of the span found earlier is gone, and the
        // content type falls back to unknown.
        reopened.removeSpansForKey("song")
        assertEquals(0L, reopened.getUsedSpace())
        assertFalse(reread.file()!!.exists())
        assertEquals("unknown", reopened.getContentType("song"))
    }
}
