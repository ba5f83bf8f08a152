/*
 * Keeps the span cache's two indexes in SQLite tables through a ConnectionProvider. The first
 * table holds content ids, keys and encoded metadata. The second holds span file names with their
 * length and last touch. On each index, initialize(uid) must run before any other method: it sets
 * the lateinit table name and creates the table if it is missing. store rewrites all content in
 * one transaction, while file entries are inserted, replaced or deleted one row at a time.
 */
package com.norvitix.lib.cache.source

import androidx.sqlite.execSQL
import com.norvitix.lib.cache.impl.CachedContent
import com.norvitix.lib.cache.impl.ContentIndex
import com.norvitix.lib.cache.impl.ContentMetadata
import com.norvitix.lib.cache.impl.FileIndex
import com.norvitix.lib.cache.impl.SpanEntry
import com.norvitix.lib.cache.source.sqlite.ConnectionProvider
import com.norvitix.lib.cache.util.RangeUtil.hasTable
import okio.Buffer

/**
 * The span cache's content index (ids, keys, metadata), kept in a table of the connection
 * provider's database, one per cache uid.
 */
fun DatabaseContentIndex(provider: ConnectionProvider): ContentIndex = ContentIndex(SqliteContentStorage(provider))

/**
 * The span cache's file index (length and last touch per span file), kept like DatabaseContentIndex.
 */
fun DatabaseFileIndex(provider: ConnectionProvider): FileIndex = SqliteFileIndex(provider)

private fun ConnectionProvider.createTable(prefix: String, uid: Long, columns: String): String {
    // The uid is written in hexadecimal after the prefix, so uid 255 gives CacheContentff.
    val table = prefix + uid.toString(16)
    val connection = getConnection()
    // An existing table is reused as it is; its columns are not checked against columns.
    if (!connection.hasTable(table)) {
        connection.execSQL("CREATE TABLE $table ($columns)")
    }
    return table
}

private class SqliteContentStorage(private val provider: ConnectionProvider) : ContentIndex.Storage {

    /**
     * Set by initialize. Any earlier call fails with UninitializedPropertyAccessException.
     */
    private lateinit var table: String

    override fun initialize(uid: Long) {
        table = provider.createTable("CacheContent", uid, "id INTEGER PRIMARY KEY NOT NULL, key TEXT NOT NULL, metadata BLOB NOT NULL")
    }

    /**
     * Reads every row. The query has no ORDER BY, so the list comes back in whatever order SQLite
     * returns.
     */
    override fun load(): List<CachedContent> {
        return provider.getConnection().prepare("SELECT id, key, metadata FROM $table").use {
            val contents = ArrayList<CachedContent>()
            while (it.step()) {
                contents.add(CachedContent(it.getInt(0), it.getText(1), decode(it.getBlob(2))))
            }
            contents
        }
    }

    override fun store(contents: Collection<CachedContent>) {
        val connection = provider.getConnection()
        // IMMEDIATE takes the write lock at the start, so the delete and the inserts take effect
        // together or not at all.
        connection.execSQL("BEGIN IMMEDIATE TRANSACTION")
        try {
            // The table is emptied first, so contents must be the full set. Any entry left out is
            // gone after the commit.
            connection.execSQL("DELETE FROM $table")
            for (content in contents) {
                connection.prepare("INSERT INTO $table (id, key, metadata) VALUES (?, ?, ?)").use {
                    it.bindInt(1, content.id())
                    it.bindText(2, content.key())
                    it.bindBlob(3, encode(content.metadata()))
                    it.step()
                }
            }
            connection.execSQL("COMMIT")
        } catch (e: Exception) {
            // On any failure, the rollback restores the old rows and the exception is rethrown.
            connection.execSQL("ROLLBACK")
            throw e
        }
    }

    /** Count, then per entry: name length, name (UTF-8), value length, value. */
    private fun encode(metadata: ContentMetadata): ByteArray {
        // okio writes the integers big-endian. Example: one entry named len with an 8-byte value
        // takes 4 + 4 + 3 + 4 + 8 = 23 bytes.
        val buffer = Buffer().writeInt(metadata.entries().size)
        for ((name, value) in metadata.entries()) {
            // The stored name length counts UTF-8 bytes, not characters.
            val bytes = name.encodeToByteArray()
            buffer.writeInt(bytes.size).write(bytes).writeInt(value.size).write(value)
        }
        return buffer.readByteArray()
    }

    private fun decode(bytes: ByteArray): ContentMetadata {
        val buffer = Buffer().write(bytes)
        val values = HashMap<String, ByteArray>()
        // Reads fields in the order encode wrote them. A blob shorter than its stored lengths
        // makes okio throw EOFException.
        repeat(buffer.readInt()) {
            val name = buffer.readUtf8(buffer.readInt().toLong())
            values[name] = buffer.readByteArray(buffer.readInt().toLong())
        }
        return ContentMetadata(values)
    }
}

private class SqliteFileIndex(private val provider: ConnectionProvider) : FileIndex {

    private lateinit var table: String

    override fun initialize(uid: Long) {
        // Same naming as the content table, with its own prefix, so each cache uid has its own
        // pair of tables.
        table = provider.createTable("CacheFiles", uid, "name TEXT PRIMARY KEY NOT NULL, length INTEGER NOT NULL, last_touch INTEGER NOT NULL")
    }

    /**
     * Keyed by file name, with one SpanEntry of length and last touch per row.
     */
    override fun load(): java.util.HashMap<String, SpanEntry> {
        return provider.getConnection().prepare("SELECT name, length, last_touch FROM $table").use {
            val entries = java.util.HashMap<String, SpanEntry>()
            while (it.step()) {
                entries[it.getText(0)] = SpanEntry(it.getLong(1), it.getLong(2))
            }
            entries
        }
    }

    /**
     * Deletes one row at a time, each as its own statement outside any transaction.
     */
    override fun removeUnused(names: Set<String>) {
        names.forEach { remove(it) }
    }

    override fun remove(name: String) {
        provider.getConnection().prepare("DELETE FROM $table WHERE name = ?").use {
            it.bindText(1, name)
            it.step()
        }
    }

    override fun update(name: String, length: Long, lastTouch: Long) {
        // name is the primary key, so this inserts a new file or overwrites the length and last
        // touch of an existing one.
        provider.getConnection().prepare("INSERT OR REPLACE INTO $table (name, length, last_touch) VALUES (?, ?, ?)").use {
            it.bindText(1, name)
            it.bindLong(2, length)
            it.bindLong(3, lastTouch)
            it.step()
        }
    }
}
