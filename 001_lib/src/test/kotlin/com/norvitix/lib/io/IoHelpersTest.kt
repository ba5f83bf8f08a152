/*
 * Checks small I/O helpers one by one. It covers positioned reads of FileSource over a temporary
 * file, building HTTP Range headers, reading a length from response headers, and tableExists on an
 * SQLite file opened with the bundled driver.
 */
package com.norvitix.lib.io

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.norvitix.lib.io.RangeUtils.tableExists
import com.norvitix.lib.nocache.AbsRequestProxyProcesser
import io.ktor.http.headersOf
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class IoHelpersTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun fileSourceReadsFromPosition() {
        val file = dir.resolve("data.bin").toFile().apply { writeBytes(ByteArray(10) { it.toByte() }) }
        val source = FileSource(file.toOkioPath())
        assertEquals(10, source.getSize())
        source.setPosition(6)
        val buffer = ByteArray(8)
        // From position 6 only bytes 6 to 9 remain, so 4 of the 8 requested bytes are copied,
        // starting at buffer index 2; the next read returns -1 at the end.
        assertEquals(4, source.read(buffer, 2, 8))
        assertArrayEquals(byteArrayOf(6, 7, 8, 9), buffer.copyOfRange(2, 6))
        assertEquals(-1, source.read(buffer, 0, 8))
        source.close()
        // A missing file reports size 0 instead of failing.
        assertEquals(0, FileSource(dir.resolve("missing").toOkioPath()).getSize())
    }

    @Test
    fun rangeAndLengthHeaders() {
        // The end is inclusive, so 100 + 50 - 1 = 149. Length -1 leaves the end open, and from
        // position 0 with no bound no header is needed at all.
        assertEquals("bytes=100-149", RangeUtils.toRangeHeader(100, 50))
        assertEquals("bytes=100-", RangeUtils.toRangeHeader(100, -1))
        assertNull(RangeUtils.toRangeHeader(0, -1))
        assertEquals("bytes=5-9", RangeUtils.buildRangeHeader(5, 9))

        val parse = AbsRequestProxyProcesser::parseContentLength
        assertEquals(100, parse(headersOf("Content-Length", "100")))
        // The total after the slash in Content-Range wins over Content-Length.
        assertEquals(1000, parse(headersOf("Content-Length" to listOf("100"), "Content-Range" to listOf("bytes 0-99/1000"))))
        assertEquals(-1, parse(headersOf()))
    }

    @Test
    fun tableExistsOnSqliteFile() {
        val connection = BundledSQLiteDriver().open(dir.resolve("index.db").toString())
        connection.execSQL("create table spans (name text primary key)")
        assertTrue(connection.tableExists("spans"))
        assertFalse(connection.tableExists("other"))
        connection.close()
    }
}
