/*
 * Finds a column's index in a statement's result by exact, case-sensitive name; the first match
 * wins, and an absent name throws IllegalArgumentException.
 */
package com.norvitix.lib.cache.util

import androidx.sqlite.SQLiteStatement

fun SQLiteStatement.findColumnIndex(columnName: String): Int {
    val names = getColumnNames()
    for (i in names.indices) {
        if (names[i] == columnName) {
            return i
        }
    }
    throw IllegalArgumentException("not found $columnName")
}
