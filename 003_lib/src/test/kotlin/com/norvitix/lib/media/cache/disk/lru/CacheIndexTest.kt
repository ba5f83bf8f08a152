/*
 * Tests CacheIndex on a real folder with two values per entry and a 30-byte limit. put commits 14
 * bytes, so two entries fit (28) and a third makes 42, which evicts the least recently used.
 * Dispatchers.Unconfined runs the trim launched by commit before commit returns, so evictions can
 * be checked right away.
 */
package com.norvitix.lib.media.cache.disk.lru

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CacheIndexTest {

    private val fs = FileSystem.SYSTEM

    /** Commits 4 bytes of metadata and 10 of data under key. */
    private fun CacheIndex.put(key: String) {
        // Value 0 holds "meta", 4 bytes, and value 1 holds the key ten times, 10 bytes for a
        // one-letter key.
        val editor = edit(key)!!
        fs.write(editor.getFile(0)) { writeUtf8("meta") }
        fs.write(editor.getFile(1)) { writeUtf8(key.repeat(10)) }
        editor.commit()
    }

    private fun CacheIndex.read(key: String) = get(key)?.let { fs.read(it.getPath(1)) { readUtf8() } }

    @Test
    fun `entries are edited one at a time, kept across a reopen and evicted least recently used first`(@TempDir dir: Path) {
        val path = dir.toString().toPath()
        val index = CacheIndex(fs, path, Dispatchers.Unconfined, 30, 1, 2)
        val editor = index.edit("a")!!
        // A second editor is refused while the first is open.
        assertNull(index.edit("a"))
        editor.abort()
        // The aborted entry was never committed, so nothing is readable.
        assertNull(index.get("a"))

        index.put("a")
        index.put("b")
        assertEquals("aaaaaaaaaa", index.read("a"))
        index.put("c")
        // Reading a made b the least recent, so b is evicted when c pushes the size to 42.
        assertNull(index.get("b"))
        assertEquals("cccccccccc", index.read("c"))
        assertEquals("aaaaaaaaaa", index.read("a"))

        // The journal keeps the order of use: c, then a.
        val reopened = CacheIndex(fs, path, Dispatchers.Unconfined, 30, 1, 2)
        // Only c and a came back from the journal, so d makes 42 and c, now the least recent,
        // goes.
        reopened.put("d")
        assertNull(reopened.get("c"))
        assertEquals("aaaaaaaaaa", reopened.read("a"))
        assertTrue(reopened.remove("d"))
        assertNull(reopened.get("d"))
        assertFalse(reopened.remove("d"))
        // The journal and a's two files are all that remain: d's files were deleted and no .tmp
        // files are left.
        assertEquals(setOf("journal", "${sha1("a")}.0", "${sha1("a")}.1"), fs.list(path).map { it.name }.toSet())
    }

    private fun sha1(key: String) = key.encodeUtf8().sha1().hex()
}
