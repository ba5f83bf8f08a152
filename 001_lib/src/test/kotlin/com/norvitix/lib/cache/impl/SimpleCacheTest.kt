/*
 * Exercises SimpleCache on a temporary folder. Each span is written through the sequence in write,
 * which locks, writes the file, commits and releases. The tests then read spans back and check
 * holes, locking, the content-length limit, reload from the stored index and eviction. Each test
 * opens its cache through open, which pairs the folder with a ContentIndex over the same folder
 * and, unless another is given, an LruEvictor of 1 MiB. LruEvictor hears of every span added,
 * removed and touched, so its ordered set tracks what the cache holds and lets the last test check
 * which spans survive.
 */
package com.norvitix.lib.cache.impl

import com.norvitix.lib.io.CacheFile
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class SimpleCacheTest {

    @TempDir
    lateinit var dir: Path

    /** Least recently added or touched span goes first. */
    private class LruEvictor(private val maxBytes: Long) : CacheEvictor {
        /**
         * Insertion order is recency order: the first span is the one added or touched longest
         * ago, so it is the next to go.
         */
        val spans = LinkedHashSet<CacheSpan>()
        /**
         * Sum of the lengths of the spans in spans; it changes only through the add and remove
         * callbacks.
         */
        private var size = 0L

        override fun requiresTouch() = true

        override fun onStartFile(cache: Cache, key: String, length: Long) {
            // Evicts the oldest spans until the new file fits. For example, with maxBytes 8 and 8
            // bytes held, a 4-byte file removes one 4-byte span. Progress relies on the cache
            // reporting each removal back through onSpanRemoved, and the break ends the loop if
            // the cache refuses a removal.
            while (size + length > maxBytes && spans.isNotEmpty()) {
                if (!cache.removeSpan(spans.first())) break
            }
        }

        override fun onSpanAdded(cache: Cache, span: CacheSpan) {
            spans.add(span)
            size += span.length()
        }

        override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
            // Only tracked spans are subtracted, so removing the same span twice does not shrink
            // size twice.
            if (spans.remove(span)) size -= span.length()
        }

        override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
            // Removing and then adding moves the span to the end of the set, which makes it the
            // most recently used.
            onSpanRemoved(cache, oldSpan)
            onSpanAdded(cache, newSpan)
        }
    }

    /**
     * 1 shl 20 is 1,048,576 bytes, far above the few bytes these tests write, so the default
     * evictor has nothing to remove.
     */
    private fun open(path: Path, evictor: CacheEvictor = LruEvictor(1 shl 20)): SimpleCache {
        val folder = CacheFile(path.toString())
        return SimpleCache(folder, evictor, ContentIndex(folder), null)
    }

    /** Writes bytes at position into the hole the caller locks there. */
    private fun write(cache: Cache, key: String, position: Long, bytes: ByteArray) {
        val hole = cache.startReadWrite(key, position, bytes.size.toLong())
        assertFalse(hole.isCached)
        // commitFile runs before releaseHoleSpan, so once the range unlocks, a writer waiting on
        // it finds the span already cached.
        val file = cache.startFile(key, position, bytes.size.toLong())
        File(file.path()).writeBytes(bytes)
        cache.commitFile(file, bytes.size.toLong())
        cache.releaseHoleSpan(hole, "test")
    }

    /**
     * Only for cached spans; a hole has no file, and the !! throws.
     */
    private fun read(span: CacheSpan) = File(span.file()!!.path()).readBytes()

    @Test
    fun spansAreWrittenReadBackAndReloaded(@TempDir other: Path) {
        val cache = open(dir)
        val data = ByteArray(10) { it.toByte() }
        val completed = mutableListOf<String>()
        cache.addFileCallback { completed += it }
        cache.applyContentMetadataMutations(
            "k", ContentMetadataMutations().also {
                ContentMetadataMutations.setTotalLength(it, 10)
                ContentMetadataMutations.setContentType(it, "audio/mpeg")
            }
        )
        write(cache, "k", 0, data.copyOfRange(0, 4))
        write(cache, "k", 6, data.copyOfRange(6, 10))

        // With 0..3 and 6..9 cached, an unbounded request at 4 becomes a hole that ends at the
        // next span, so its length is 2.
        val hole = cache.startReadWriteNonBlocking("k", 4, -1)!!
        assertEquals(listOf(false, 4L, 2L), listOf(hole.isCached, hole.position(), hole.length()))
        cache.releaseHoleSpan(hole, "test")
        // Counting stops at the gap at 4, so only 4 of the 10 bytes count, and the completion
        // callback has not fired yet.
        assertEquals(4, cache.getCachedBytes("k", 0, 10))
        assertTrue(completed.isEmpty())
        // Filling the gap brings the cached bytes up to the total length 10, which fires the
        // callback for "k".
        write(cache, "k", 4, data.copyOfRange(4, 6))
        assertEquals(listOf("k"), completed)
        assertEquals(10, cache.getUsedSpace())

        // The folder stays claimed in this process, so the new instance reaches it through a link.
        val link = Files.createSymbolicLink(other.resolve("link"), dir)
        val reloaded = open(link)
        assertEquals(10, reloaded.getUsedSpace())
        assertEquals(10, reloaded.getContentLength("k"))
        assertEquals("audio/mpeg", reloaded.getContentMimeType("k"))
        // Position 5 falls inside the span written at 4, so that whole span comes back, starting
        // at 4, with bytes 4 and 5 in its file.
        val span = reloaded.startReadWriteNonBlocking("k", 5, -1)!!
        assertEquals(4L, span.position())
        assertArrayEquals(data.copyOfRange(4, 6), read(span))

        reloaded.removeSpansForKey("k")
        assertEquals(0, reloaded.getUsedSpace())
        assertTrue(dir.toFile().walk().none { it.name.endsWith(".span") })
    }

    @Test
    fun overlappingAndLockedRanges() {
        val cache = open(dir)
        // A second instance over a folder still held by the first is refused.
        assertThrows<IllegalStateException> { open(dir) }
        write(cache, "k", 0, ByteArray(4) { 1 })
        write(cache, "k", 8, ByteArray(4) { 3 })

        // A read inside a cached span gets that span; a hole stops at the next cached span.
        val inside = cache.startReadWriteNonBlocking("k", 2, 100)!!
        assertEquals(listOf(true, 0L, 4L), listOf(inside.isCached, inside.position(), inside.length()))
        // The cached spans are 0..3 and 8..11, so the hole at 4 is cut from 100 bytes down to 4.
        val hole = cache.startReadWriteNonBlocking("k", 4, 100)!!
        assertEquals(listOf(false, 4L, 4L), listOf(hole.isCached, hole.position(), hole.length()))

        // While the hole is locked, another writer gets null or waits until it is filled.
        assertNull(cache.startReadWriteNonBlocking("k", 6, -1))
        // Position 5 lies inside the locked hole, so this call waits on another thread until the
        // hole is released below, and then it sees the filled span at 4.
        val waiter = CompletableFuture.supplyAsync { cache.startReadWrite("k", 5, -1) }
        val file = cache.startFile("k", 4, 4)
        File(file.path()).writeBytes(ByteArray(4) { 2 })
        cache.commitFile(file, 4)
        cache.releaseHoleSpan(hole, "test")
        val filled = waiter.get(10, TimeUnit.SECONDS)
        assertEquals(listOf(true, 4L), listOf(filled.isCached, filled.position()))
        // With 4..7 filled, the three 4-byte spans join into 12 bytes with no gap.
        assertEquals(12, cache.getCachedBytes("k", 0, 12))
        // A sub-range counts from its position; past the cached end it stops there.
        assertEquals(listOf(3L, 2L), listOf(cache.getCachedBytes("k", 5, 3), cache.getCachedBytes("k", 10, 100)))
        // A key with no content is one hole over the range.
        assertEquals(-3L, cache.getCachedBytes("none", 5, 3))

        // A span past the known content length is refused.
        cache.applyContentMetadataMutations("k", ContentMetadataMutations().also {
            ContentMetadataMutations.setContentLength(it, 14)
        })
        // This span ends at 16, two bytes past the content length of 14, so the commit below
        // throws; the hole is still released afterwards so its lock is not left held.
        val tail = cache.startReadWrite("k", 12, 4)
        val tailFile = cache.startFile("k", 12, 4)
        File(tailFile.path()).writeBytes(ByteArray(4))
        assertThrows<IllegalStateException> { cache.commitFile(tailFile, 4) }
        cache.releaseHoleSpan(tail, "test")
    }

    @Test
    fun evictorDropsLeastRecentlyUsedSpan() {
        // Room for exactly two 4-byte spans.
        val evictor = LruEvictor(8)
        val cache = open(dir, evictor)
        write(cache, "a", 0, ByteArray(4) { 1 })
        write(cache, "b", 0, ByteArray(4) { 2 })
        // Reading "a" touches it, so "b" is the least recently used when "c" needs room.
        val touched = cache.startReadWriteNonBlocking("a", 0, -1)!!
        assertArrayEquals(ByteArray(4) { 1 }, read(touched))
        write(cache, "c", 0, ByteArray(4) { 3 })

        assertEquals(listOf(4L, 4L), listOf("a", "c").map { cache.getCachedBytes(it, 0, 4) })
        assertEquals(8, cache.getUsedSpace())
        assertFalse(cache.startReadWriteNonBlocking("b", 0, -1)!!.isCached)
        // "b" left through the evictor, leaving "a" and then "c" in recency order.
        assertEquals(listOf("a", "c"), evictor.spans.map { it.key() })
    }
}
