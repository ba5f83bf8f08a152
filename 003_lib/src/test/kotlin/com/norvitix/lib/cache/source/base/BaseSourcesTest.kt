/*
 * Tests the building blocks on a 1000-byte file: FileDataSource positions and reason codes,
 * TeeDataSource copying into a sink, and RangeUtil's Range headers and SQLite table lookup.
 */
package com.norvitix.lib.cache.source.base

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.norvitix.lib.Upstream.Companion.DATA
import com.norvitix.lib.cache.util.RangeUtil
import com.norvitix.lib.cache.util.RangeUtil.hasTable
import com.norvitix.lib.readToEnd
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class BaseSourcesTest {

    /**
     * Length -1 means read to the end.
     */
    private fun spec(uri: String, position: Long = 0, length: Long = -1) =
        DataSpec.Builder().setUri(uri).setPosition(position).setLength(length).build()

    /**
     * Writes DATA to dir/data and returns its path for use as a URI.
     */
    private fun dataFile(dir: Path) = dir.resolve("data").toFile().apply { writeBytes(DATA) }.path

    @Test
    fun `FileDataSource reads from a position and reports missing files and positions past the end`(@TempDir dir: Path) {
        val file = dataFile(dir)
        val source = FileDataSource()
        // open returns the bytes left from the position: 1000 - 100 = 900.
        assertEquals(900L, source.open(spec(file, 100)))
        assertArrayEquals(DATA.copyOfRange(100, 1000), source.readToEnd())
        source.close()

        // A missing file fails with reason 2005, and a position past the 1000 bytes with 2008.
        assertEquals(2005, assertThrows<FileDataSource.FileDataSourceException> { FileDataSource().open(spec("$dir/none")) }.reason)
        assertEquals(2008, assertThrows<FileDataSource.FileDataSourceException> { FileDataSource().open(spec(file, 2000)) }.reason)
    }

    @Test
    fun `TeeDataSource copies what it reads into its sink`(@TempDir dir: Path) {
        // Keeps the spec it was opened with and every byte written, for the checks below.
        val sink = object : DataSink {
            val out = ByteArrayOutputStream()
            var spec: DataSpec? = null
            override fun open(dataSpec: DataSpec) { spec = dataSpec }
            override fun write(buffer: ByteArray, offset: Int, length: Int) = out.write(buffer, offset, length)
            override fun close() {}
        }
        val tee = TeeDataSource(FileDataSource(), sink)
        assertEquals(1000L, tee.open(spec(dataFile(dir))))
        assertArrayEquals(DATA, tee.readToEnd())
        tee.close()
        assertArrayEquals(DATA, sink.out.toByteArray())
        // The spec asked for -1, but the sink is opened with the resolved 1000.
        assertEquals(1000L, sink.spec!!.length)
    }

    @Test
    fun `RangeUtil builds Range headers and finds SQLite tables`(@TempDir dir: Path) {
        // With position 0 and length -1 no header is built; otherwise the end is position + length
        // - 1, e.g. 100 + 50 - 1 = 149.
        assertNull(RangeUtil.rangeHeader(0, -1))
        assertEquals("bytes=100-149", RangeUtil.rangeHeader(100, 50))
        assertEquals("bytes=100-", RangeUtil.rangeHeader(100, -1))
        // A length of -2 also yields an open-ended range.
        assertEquals("bytes=5-", RangeUtil.buildRangeHeader(5, -2))

        val connection = BundledSQLiteDriver().open(dir.resolve("t.db").toString())
        // The table is reported only after it has been created.
        assertFalse(connection.hasTable("spans"))
        connection.execSQL("CREATE TABLE spans (name TEXT)")
        assertTrue(connection.hasTable("spans"))
        connection.close()
    }
}
