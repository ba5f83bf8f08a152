/*
 * Builds a cache entry from two files in a temporary folder. The metadata file holds the total
 * length, the key's byte count and the key; the data file holds 100 bytes. The test then checks
 * that FileSource reads the entry from a position and reports the stored values.
 */
package com.norvitix.lib.cache

import com.norvitix.lib.media.proxy.cache.source.DataSpec
import com.norvitix.lib.media.proxy.cache.source.exception.DataSourceException
import com.norvitix.lib.media.proxy.storage.disk.entry.PathPair
import java.nio.file.Path
import okio.Buffer
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FileSourceTest {

    @Test
    fun `reads a one-file entry from a position and its stored length and key`(@TempDir tmp: Path) {
        val key = "https://example.com/song.mp3"
        // Layout: the total length 1000 as a long, the key's UTF-8 byte count as a long, then the
        // key itself.
        val metadata = Buffer().writeLong(1000).writeLong(key.encodeToByteArray().size.toLong()).writeUtf8(key)
        tmp.resolve("meta").toFile().writeBytes(metadata.readByteArray())
        val data = ByteArray(100) { it.toByte() }
        tmp.resolve("data").toFile().writeBytes(data)
        var closed = 0
        val paths = object : PathPair {
            override fun get(index: Int) = tmp.resolve(if (index == 0) "meta" else "data").toOkioPath()
            override fun close() {
                closed++
            }
        }

        val source = FileSource(paths)
        // Opening at 30 of 100 data bytes leaves 70 to read; the key given in the DataSpec later
        // comes back as the content type.
        assertEquals(70L, source.open(DataSpec("local", position = 30, key = "audio/mpeg")))
        val buffer = ByteArray(100)
        assertEquals(50, source.read(buffer, 0, 50))
        // Only 20 of the 70 remain after the first 50, so this read is short and the next gives
        // -1.
        assertEquals(20, source.read(buffer, 50, 50))
        assertEquals(-1, source.read(buffer, 0, 50))
        assertArrayEquals(data.copyOfRange(30, 100), buffer.copyOf(70))
        assertEquals(1000L, source.length())
        assertEquals(key, source.getKey())
        assertEquals("audio/mpeg", source.getContentType())
        source.close()
        // Closing the source closes the path pair exactly once.
        assertEquals(1, closed)

        // Position 101 lies past the 100 data bytes, so opening fails with code 2008, position out
        // of range.
        val pastEnd = assertThrows<DataSourceException> { FileSource(paths).open(DataSpec("local", position = 101)) }
        assertEquals(2008, pastEnd.code)
    }
}
