/*
 * Checks VersionTable against a real SQLite file in a temporary folder, opened through the bundled
 * driver. The table exists only after the first write, and rows are keyed by a feature number and
 * an instance string. A second write replaces the version, and a missing row reads as -1. The test
 * also checks findColumnIndex, which matches result column names case-sensitively and throws for
 * an unknown name.
 */
package com.norvitix.lib.cache.source.sqlite

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.norvitix.lib.cache.util.ByteRanges
import com.norvitix.lib.cache.util.findColumnIndex
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class VersionTableTest {

    @Test
    fun `versions are written and read per feature and instance on a real SQLite file`(@TempDir dir: Path) {
        val connection = BundledSQLiteDriver().open(dir.resolve("index.db").toString())
        try {
            assertFalse(ByteRanges.tableExists(connection, "VersionTable"))
            assertEquals(-1, VersionTable.readVersion(connection, 1, "abc"))

            VersionTable.writeVersion(connection, 1, "abc", 3)
            assertTrue(ByteRanges.tableExists(connection, "VersionTable"))
            assertEquals(3, VersionTable.readVersion(connection, 1, "abc"))
            // Writing the same feature and instance again replaces the row, and the count query
            // below finds a single row.
            VersionTable.writeVersion(connection, 1, "abc", 4)
            assertEquals(4, VersionTable.readVersion(connection, 1, "abc"))
            assertEquals(-1, VersionTable.readVersion(connection, 2, "abc"))

            connection.prepare("SELECT count(*) AS rows, max(version) AS version FROM VersionTable").use {
                // version is the second result column, at index 1; the name lookup is
                // case-sensitive, so "Version" throws.
                assertEquals(1, it.findColumnIndex("version"))
                assertThrows<IllegalArgumentException> { it.findColumnIndex("Version") }
                assertTrue(it.step())
                assertEquals(1L, it.getLong(it.findColumnIndex("rows")))
            }
        } finally {
            connection.close()
        }
    }
}
