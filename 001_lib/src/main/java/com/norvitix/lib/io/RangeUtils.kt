/*
 * Builds HTTP Range header values from a start offset plus either a length or an inclusive end. It
 * also adds extension helpers for closing a kotlinx-io sink and for checking whether a SQLite
 * table exists.
 */
package com.norvitix.lib.io

import androidx.sqlite.SQLiteConnection
import kotlinx.io.Sink

object RangeUtils {

    @JvmStatic
    internal fun Sink.closeSink() {
        close()
    }

    fun toRangeHeader(start: Long, end: Long): String? {
        if (start <= 0 && end == -1L) {
            return null
        }
        return if (end != -1L) {
            // Here end is a byte count, so start 100 with end 50 gives "bytes=100-149".
            buildRangeHeader(start, start + end - 1)
        } else {
            buildRangeHeader(start, -1)
        }
    }

    @JvmStatic
    fun buildRangeHeader(start: Long, end: Long): String? {
        if (start <= 0L && end == -1L) {
            return null
        }
        return buildString {
            append("bytes=")
            append(start)
            append("-")
            // An end of -1 or -2 leaves the range open, as in "bytes=100-".
            if (end != -1L && end != -2L) {
                append(end)
            }
        }
    }

    /**
     * Checks if a table exists in the database.
     */
    @JvmStatic
    fun SQLiteConnection.tableExists(tableName: String): Boolean {
        prepare("select count(*) from sqlite_master where tbl_name = ?").use {
            it.bindText(1, tableName)
            try {
                if (!it.step()) {
                    return false
                }
                val count = it.getLong(0)
                return count > 0L
            } finally {
                it.close()
            }
        }
    }
}
