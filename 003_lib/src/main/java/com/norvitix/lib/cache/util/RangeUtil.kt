/*
 * Builds HTTP Range header values from a position and length or from explicit bounds, returning
 * null when the request covers the whole resource from the start, and checks whether a SQLite
 * table exists.
 */
package com.norvitix.lib.cache.util

import androidx.sqlite.SQLiteConnection

object RangeUtil {

    fun rangeHeader(position: Long, length: Long): String? {
        if (position <= 0 && length == -1L) {
            return null
        }
        if (length != -1L) {
            // The end is inclusive: position 100 with length 50 gives bytes=100-149.
            return buildRangeHeader(position, position + length - 1)
        }
        return buildRangeHeader(position, -1)
    }

    fun buildRangeHeader(start: Long, end: Long): String? {
        if (start <= 0 && end == -1L) {
            return null
        }
        val rangeHeader = StringBuilder()
        rangeHeader.append("bytes=").append(start).append("-")
        // An end of -1 or -2 leaves the range open, e.g. bytes=100-.
        if (end != -1L && end != -2L) {
            rangeHeader.append(end)
        }
        return rangeHeader.toString()
    }

    fun SQLiteConnection.hasTable(tableName: String): Boolean {
        val stmt = this.prepare("select count(*) from sqlite_master where tbl_name = ?");
        stmt.use {
            it.bindText(1, tableName)
            val hasResult = stmt.step()
            // With no result row this yields false; otherwise the table exists when the count is
            // above zero.
            return if (!hasResult) 0 > 0 else {
                val cursor =  stmt.getLong(0)
                return cursor > 0
            }
        }
    }
}
