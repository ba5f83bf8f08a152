/*
 * Tests three cache helpers, each with small fixed data so the expected positions can be traced by
 * hand. The first is the sorted set from createDefault, searched with SortKey values. The second
 * is the file source from RandomAccessSources. The third is ByteChannelReader, which reads lines
 * from a ktor channel with a timeout.
 */
package com.norvitix.lib.cache.util

import com.norvitix.lib.cache.core.source.SortKey
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CacheUtilTest {

    /**
     * Pos is both the stored element and the search key. The set from createDefault() has no
     * comparator passed to it, so it sorts by Pos's natural order on at.
     */
    private data class Pos(val at: Long) : SortKey, Comparable<Pos> {
        override fun compareTo(other: Pos) = at.compareTo(other.at)
    }

    @Test
    fun `the sorted set finds the nearest elements around a key and keeps order on change`() {
        val set = createDefault()
        set.addAll(listOf(Pos(30), Pos(10), Pos(20)))
        assertEquals(listOf(Pos(10), Pos(20), Pos(30)), set.toList())
        assertEquals(Pos(20), set.lower(Pos(25)))
        assertEquals(Pos(30), set.higher(Pos(25)))
        // lower includes an equal element, so lower(20) returns 20 itself; below the first element
        // or above the last, lower and higher give null.
        assertEquals(Pos(20), set.lower(Pos(20)))
        assertNull(set.lower(Pos(5)))
        assertNull(set.higher(Pos(35)))
        // subSet from a key yields the elements after it: from 10 or 15 that is 20 and 30, and
        // from 30, the last element, it is empty.
        assertEquals(listOf(Pos(20), Pos(30)), set.subSet(Pos(10), true).toList())
        assertEquals(listOf(Pos(20), Pos(30)), set.subSet(Pos(15), true).toList())
        assertTrue(set.subSet(Pos(30), true).isEmpty())

        // Adding an element equal to one already present is refused with false; 15 goes in between
        // 10 and 20.
        assertFalse(set.add(Pos(20)))
        assertTrue(set.add(Pos(15)))
        assertTrue(set.remove(Pos(20)))
        assertTrue(set.removeAll(listOf(Pos(10))))
        assertEquals(listOf(Pos(15), Pos(30)), set.toList())
        assertEquals(2, set.size)
        assertFalse(set.contains(Pos(10)))
    }

    @Test
    fun `file reads start at the set position and end with -1`(@TempDir dir: Path) {
        val file = dir.resolve("data.bin")
        // Byte i of the file holds the value i, so the byte read at a position equals that
        // position.
        Files.write(file, ByteArray(100) { it.toByte() })
        val source = RandomAccessSources.create(file.toString().toPath())
        assertEquals(100, source.length())
        val buffer = ByteArray(20)
        source.setPosition(90)
        // From position 90 only 10 of the 100 bytes remain, so a 20-byte read returns 10 and
        // buffer[0] holds 90. The next read returns -1 at the end.
        assertEquals(10, source.read(buffer, 0, 20))
        assertEquals(90.toByte(), buffer[0])
        assertEquals(-1, source.read(buffer, 0, 20))
        source.setPosition(5)
        // Offset 2 fills buffer[2..5] starting at file position 5, so buffer[2] is 5.
        assertEquals(4, source.read(buffer, 2, 4))
        assertEquals(5.toByte(), buffer[2])
        source.close()
        // A missing file gives length 0 instead of an exception.
        assertEquals(0, RandomAccessSources.create(dir.resolve("missing").toString().toPath()).length())
    }

    @Test
    fun `channel lines end with null, and a silent channel fails after the given timeout`() = runBlocking {
        val reader = ByteChannelReader(ByteReadChannel("a\nb\n"), 1000)
        assertEquals("a", reader.readSuspend())
        assertEquals("b", reader.readSuspend())
        // Once the last line has been read, the end of the channel reads as null.
        assertNull(reader.readSuspend())

        val started = System.nanoTime()
        // The empty ByteChannel is never written or closed, so readSuspend waits until the 100 ms
        // timeout fails it with TimeoutCancellationException. The 4-second check only bounds how
        // long that took.
        val error = runCatching { ByteChannelReader(ByteChannel(), 100).readSuspend() }.exceptionOrNull()
        assertTrue(error is TimeoutCancellationException, error.toString())
        assertTrue(System.nanoTime() - started < 4_000_000_000L)
    }
}
