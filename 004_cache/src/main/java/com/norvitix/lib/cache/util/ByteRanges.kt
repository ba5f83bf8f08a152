/*
 * Builds HTTP Range request header values from offsets and checks whether a table exists in a
 * SQLite database.
 */
package com.norvitix.lib.cache.util

import androidx.sqlite.SQLiteConnection

object ByteRanges {

    private val RANGE_PATTERN = Regex("bytes (?:\\d+-\\d+|\\*)/(\\d+)")
    private val EMPTY_BYTE_ARRAY = ByteArray(0)

    @Suppress("NOTHING_TO_INLINE")
    inline fun toHeader(offset: Long, length: Long): String? {
        if (offset <= 0L && length == -1L) {
            return null
        }
        return if (length != -1L) {
            buildRangeHeader(offset, offset + length - 1)
        } else {
            buildRangeHeader(offset, -1L)
        }
    }

    /**
     * An end of -1 or -2 leaves the range open, so start 500 with end -1 gives bytes=500-. A start
     * at or below 0 with end -1 covers the whole resource and returns null.
     */
    fun buildRangeHeader(start: Long, end: Long): String? {
        if (start <= 0L && end == -1L) {
            return null
        }
        val builder = StringBuilder()
        builder.append("bytes=")
            .append(start)
            .append("-")

        // -1 and -2 leave the range open-ended
        if (end == -1L || end == -2L) {
            // Do nothing
        } else {
            builder.append(end)
        }
        return builder.toString()
    }


    /**
     * Counts the sqlite_master rows whose tbl_name matches, binding the name as a parameter rather
     * than splicing it into the SQL.
     */
    fun tableExists(connection: SQLiteConnection, tableName: String): Boolean {
        var count = 0L
        connection.prepare("select count(*) from sqlite_master where tbl_name = ?").use {
            it.bindText(1, tableName)
            try {
                // If no row comes back, count stays 0 and the result is false.
                if (it.step()) {
                    count = it.getLong(0)
                }
            } finally {
                it.close()
            }
        }
        return count > 0
    }

}
