/*
 * Keeps one stored version for each pair of feature and instance uid in a SQLite table named
 * VersionTable. Reading returns -1 when either the table or the matching row is missing. Writing
 * creates the table on demand and upserts the row.
 */
package com.norvitix.lib.cache.source.sqlite

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.norvitix.lib.cache.util.SqliteUtil

internal class VersionTable {

    companion object VersionTableOps {

        fun readVersion(connection: SQLiteConnection, feature: Int, instanceUid: String): Int {
            // Checking first means a database where writeVersion never ran yields -1 instead of
            // failing to prepare against a missing table.
            val exists = SqliteUtil.tableExists(connection, "VersionTable")
            return if (exists) {
                connection.prepare("SELECT version FROM VersionTable WHERE feature = ? AND instance_uid = ?").use { st ->
                    st.bindInt(1, feature)
                    st.bindText(2, instanceUid)
                    try {
                        // A step that finds no row means no version was ever written for this
                        // pair.
                        if (st.step()) st.getInt(0) else -1
                    } finally {
                        st.close()
                    }
                }
            } else {
                -1
            }
        }

        fun writeVersion(connection: SQLiteConnection, feature: Int, instanceUid: String, version: Int) {
            connection.execSQL("CREATE TABLE IF NOT EXISTS VersionTable (feature INTEGER NOT NULL,instance_uid TEXT NOT NULL,version INTEGER NOT NULL,id TEXT PRIMARY KEY NOT NULL)")
            connection.prepare("INSERT OR REPLACE INTO VersionTable(feature, instance_uid, version, id) VALUES (?,?,?,?)").use { st ->
                st.bindInt(1, feature)
                st.bindText(2, instanceUid)
                st.bindInt(3, version)
                // Example: feature 3 and uid "abc" give id "3,abc", so rewriting that pair
                // replaces its row rather than adding another.
                st.bindText(4, "$feature,$instanceUid")
                st.step()
                st.close()
            }
        }

    }
}
